package com.brirera.acsqzc.samoneasyrecyclerview.samonswipe;

import android.content.Context;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The list's pull-to-refresh; its OnRefreshListener is SwipeRefreshLayout's.
 */
public class SamonSwipeRefreshLayout extends SwipeRefreshLayout {
    public SamonSwipeRefreshLayout(Context context) {
        super(context);
    }
}
