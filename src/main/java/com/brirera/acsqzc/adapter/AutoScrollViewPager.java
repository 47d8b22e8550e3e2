/*
 * ViewPager that moves forward one page every three seconds, wrapping from the last page back to
 * the first, from startAutoScroll until stopAutoScroll or release. One Runnable posts itself again
 * on the view's own message queue after each tick.
 */
package com.brirera.acsqzc.adapter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A banner pager that turns to the next page every three seconds while started.
 */
public class AutoScrollViewPager extends ViewPager {
    private static final long INTERVAL = 3000;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            // With 3 pages the order is 0, 1, 2, 0. With 0 or 1 page nothing moves, but the tick
            // keeps rescheduling.
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount());
            }
            postDelayed(this, INTERVAL);
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        // Removing the pending tick first keeps only one in the queue, so calling start twice does
        // not double the speed.
        removeCallbacks(next);
        postDelayed(next, INTERVAL);
    }

    public void stopAutoScroll() {
        removeCallbacks(next);
    }

    public void release() {
        stopAutoScroll();
        setAdapter(null);
    }
}
