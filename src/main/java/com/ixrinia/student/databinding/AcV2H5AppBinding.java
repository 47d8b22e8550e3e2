/*
 * Looks up the web view, the empty-text view and the included title bar once from the inflated
 * root. The host screen then sets the title text and the back-arrow action through the setters.
 */
package com.ixrinia.student.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixrinia.base.v2.base.ViewBinding;
import com.ixrinia.student.R;
import com.ixrinia.student.v2.h5.H5AppActivity;

import cn.bluemobi.dylan.smartwebview.SmartWebView;

/**
 * Binding of ac_v2_h5_app: the title shows in the title bar, whose back arrow goes back as the
 * back key does in mActivity.
 */
public class AcV2H5AppBinding implements ViewBinding {
    private final View root;
    public final LayoutV2TitleBinding titleLayout;
    public final SmartWebView smartWebView;
    public final TextView tvEmptyView;

    private AcV2H5AppBinding(View root) {
        this.root = root;
        titleLayout = LayoutV2TitleBinding.bind(root.findViewById(R.id.title_layout));
        smartWebView = root.findViewById(R.id.smart_web_view);
        tvEmptyView = root.findViewById(R.id.tv_empty_view);
    }

    public static AcV2H5AppBinding inflate(LayoutInflater inflater) {
        // The layout is inflated with no parent, so the caller must attach getRoot() itself, for
        // example as the activity's content.
        return new AcV2H5AppBinding(inflater.inflate(R.layout.ac_v2_h5_app, null, false));
    }

    @Override
    public View getRoot() {
        return root;
    }

    public void setTitle(String title) {
        titleLayout.toolbar.setTitle(title);
    }

    public void setMActivity(H5AppActivity mActivity) {
        // The back arrow goes through onBackPressed, so whatever back handling the activity has
        // also applies to the arrow.
        titleLayout.toolbar.setNavigationOnClickListener(v -> mActivity.onBackPressed());
    }
}
