/*
 * Lists win records page by page in a swipe-refresh recycler view, and shows an empty-state panel
 * while the adapter has no rows. Each request posts the app key, session id and current page as
 * JSON. On success page advances, and an r other than 1 or an empty record list stops further
 * loading. Pull-to-refresh resets page and isMore and clears the adapter before fetching page 1. A
 * loading dialog is shown per request and dismissed on result, error, onResume and onStop.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.AndroidScheduler;
import util.AppLog;
import util.SoundPlayer;

import callback.ConsumerCallback;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.WinRecordAdapter;

import dialog.LoadingDialog;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.WinRecordModel;
import com.brirera.acsqzc.samoneasyrecyclerview.SamonEasyRecyclerView;
import com.brirera.acsqzc.samoneasyrecyclerview.samonswipe.SamonSwipeRefreshLayout;

import api.ApiClient;

import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import recycler.AdapterListeners;

/**
 * 中奖记录
 */
public class SeedingWinRecordActivity extends BaseActivity2 implements SamonSwipeRefreshLayout.OnRefreshListener {

    public LoadingDialog progressDialog;

    public SamonEasyRecyclerView recyclerView;

    public WinRecordAdapter adapter;

    public View emptyView;
    public TextView emptyText;

    public TextView tv_to_seeding;
    /**
     * Next page to request; it starts at 1 and grows on every successful response, even one that
     * adds no rows.
     */
    public int page = 1;
    /**
     * Cleared when the server returns no rows or r != 1; load-more then pauses instead of
     * requesting.
     */
    public boolean isMore = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStatusBarColor(Color.argb(0, 0, 0, 0));
        setContentView(R.layout.activity_seeding_win_record);
        this.progressDialog = new LoadingDialog(this, R.style.progressDialog);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.setStatusBarFont(true);
        this.initViews();
        // Runs before any data arrives, so the empty panel shows until the first page adds rows.
        updateEmptyState();
        loadRecords();
    }

    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        emptyView = findViewById(R.id.include);
        emptyText = emptyView.findViewById(R.id.tv_no_item);
        emptyText.setText("暂时没有中奖记录");
        tv_to_seeding = emptyView.findViewById(R.id.tv_to_seeding);
        tv_to_seeding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SeedingWinRecordActivity.this, AczkWebViewActivity.class);
                intent.putExtra("url", "http://seeding.example/weixin/tb/pd/sn/2846/3");
                intent.putExtra("title", "每日种草攻略");
                startActivity(intent);
            }
        });
        recyclerView = findViewById(R.id.easyrecyclerview);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);
        adapter = new WinRecordAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setRefreshListener(this);
        adapter.setMore(R.layout.view_more, new AdapterListeners.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Pauses rather than requests once isMore is false, so an exhausted list makes no
                // more network calls.
                if (isMore) {
                    loadRecords();
                } else {
                    adapter.pauseMore();
                }
            }
        });
        adapter.setNoMore(R.layout.view_nomore);
    }

    private void updateEmptyState() {
        if (adapter.getAllData().size() != 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // Order matters: page and isMore are reset before loadRecords reads them, and the adapter
        // is cleared so page 1 rows are not appended after the old ones.
        page = 1;
        isMore = true;
        adapter.stopMore();
        adapter.clear();
        adapter.notifyDataSetChanged();
        loadRecords();
    }

    private void loadRecords() {
        // The dialog is not shown once the activity is finishing.
        if (!isFinishing() && null != progressDialog) {
            progressDialog.show();
        }
        Map<String, String> queryMap = new TreeMap<>();
        queryMap.put("ak", SoundPlayer.getAppKey());
        SoundPlayer.getInstance();
        queryMap.put("sessionid", SoundPlayer.getSessionId());
        queryMap.put("page", page + "");
        ApiClient client = new ApiClient();
        com.google.gson.Gson gson = new com.google.gson.Gson();
        client.getWinRecord(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), gson.toJson(queryMap)))
                .observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<WinRecordModel>() {
                    @Override
                    public void accept(WinRecordModel homeHotSale) throws Exception {

                        // Example: the first load sends page 1 and leaves page at 2; a later empty
                        // response still increments page but sets isMore to false.
                        page++;
                        if (homeHotSale.getR() == 1) {
                            if (homeHotSale.getRecord().size() == 0) {
                                adapter.stopMore();
                                isMore = false;
                            } else {
                                updateRecords(homeHotSale);
                            }
                            updateEmptyState();
                        } else {
                            adapter.stopMore();
                            updateEmptyState();
                            isMore = false;
                        }
                        // Dismissed on both the r == 1 path and the other path, as well as in the
                        // error callback.
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                        }
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLog.log("OrderFragment", throwable.getMessage());
                        if (null != progressDialog) {
                            progressDialog.dismiss();
                        }
                    }
                });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes a dialog still open from a request made before the screen was left and resumed.
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
    }


    /**
     * Appends rather than replaces, so pages accumulate until onRefresh clears the adapter.
     */
    private void updateRecords(WinRecordModel winRecordModels) {
        adapter.addAll(winRecordModels.getRecord());
        adapter.notifyDataSetChanged();
    }

}
