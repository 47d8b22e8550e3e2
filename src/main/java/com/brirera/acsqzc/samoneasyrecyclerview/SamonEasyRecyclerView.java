package com.brirera.acsqzc.samoneasyrecyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brirera.acsqzc.samoneasyrecyclerview.samonswipe.SamonSwipeRefreshLayout;

/**
 * A FrameLayout holding the list's RecyclerView, inside a pull-to-refresh layout once a refresh
 * listener is set.
 */
public class SamonEasyRecyclerView extends FrameLayout {
    private final RecyclerView recyclerView;
    private SamonSwipeRefreshLayout refreshLayout;

    public SamonEasyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    /** Sets the list's adapter; a change of its data ends a pull-to-refresh. */
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        if (adapter != null && adapter != recyclerView.getAdapter()) {
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            });
        }
        recyclerView.setAdapter(adapter);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /** Pulling the list down calls the listener. */
    public void setRefreshListener(SamonSwipeRefreshLayout.OnRefreshListener listener) {
        if (refreshLayout == null) {
            refreshLayout = new SamonSwipeRefreshLayout(getContext());
            removeView(recyclerView);
            refreshLayout.addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(refreshLayout, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        refreshLayout.setOnRefreshListener(listener);
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.addOnScrollListener(listener);
    }
}
