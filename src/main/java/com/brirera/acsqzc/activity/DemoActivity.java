/*
 * Fills a vertical recycler view, placed inside a scrolling container, with 50 rows of text built
 * from their indexes.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;

import adapters.DemoAdapter;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.samoneasyrecyclerview.SamonEasyRecyclerView;
import com.brirera.acsqzc.widget.ScrollInterceptScrollView;

import java.util.ArrayList;
import java.util.List;

public class DemoActivity extends BaseActivity2{
    public DemoAdapter adapter;
    public SamonEasyRecyclerView recyclerView;
    public ScrollInterceptScrollView scrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        recyclerView = findViewById(R.id.recyclerView);
        scrollView = findViewById(R.id.scrollView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Sets vertical orientation explicitly; this matches the LinearLayoutManager default.
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new DemoAdapter(this);
        recyclerView.setAdapter(adapter);

        initData();
    }

    /**
     * Installs a scroll callback whose body ignores the reported y offset, so scrolling triggers
     * nothing.
     */
    private void setScrollListener() {
        scrollView.setOnScrollListener(new ScrollInterceptScrollView.OnScrollListener() {
            @Override
            public void onScroll(int y) {
            }
        });
    }

    /**
     * Supplies the strings "0" through "49" in order, handing them to the adapter in one setData
     * call.
     */
    private void initData() {
        List<String> dataList = new ArrayList<>();
        for (int i=0;i<50;i++){
            dataList.add(i+"");
        }
        adapter.setData(dataList);
    }
}
