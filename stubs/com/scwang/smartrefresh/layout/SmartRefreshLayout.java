// Stands in for the outside SmartRefreshLayout (com.scwang.smartrefresh), with the members called
// under their (obfuscated) names.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Holds the content view; pull-to-refresh and load-more can be switched off. */
public class SmartRefreshLayout extends FrameLayout {
    private boolean enableRefresh = true;
    private boolean enableLoadMore = true;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** setEnableLoadMore. */
    public SmartRefreshLayout p(boolean enabled) {
        enableLoadMore = enabled;
        return this;
    }

    /** setEnableRefresh. */
    public SmartRefreshLayout n(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }
}
