/*
 * Looks up the title bar and tab group once from the inflated root. It fixes the title text at
 * construction and wires the back arrow only when the activity is set.
 */
package com.ixrinia.student.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.ixrinia.base.v2.base.ViewBinding;
import com.ixrinia.student.R;
import com.ixrinia.student.v2.ui.record.RecordDetailActivity;

/**
 * Binding of ac_v2_record_detail: tb is the tab strip (one button per tab fragment shown in
 * ll_content); the title bar's back arrow finishes mActivity.
 */
public class AcV2RecordDetailBinding implements ViewBinding {
    private final View root;
    public final LayoutV2TitleBinding titleLayout;
    public final RadioGroup tb;
    private RecordDetailActivity mActivity;

    private AcV2RecordDetailBinding(View root) {
        this.root = root;
        titleLayout = LayoutV2TitleBinding.bind(root.findViewById(R.id.title_layout));
        tb = root.findViewById(R.id.tb);
        // The title is fixed here, before any activity is attached.
        titleLayout.toolbar.setTitle("跑步详情");
    }

    public static AcV2RecordDetailBinding inflate(LayoutInflater inflater) {
        return new AcV2RecordDetailBinding(inflater.inflate(R.layout.ac_v2_record_detail, null, false));
    }

    @Override
    public View getRoot() {
        return root;
    }

    public RecordDetailActivity getMActivity() {
        return mActivity;
    }

    public void setMActivity(RecordDetailActivity mActivity) {
        this.mActivity = mActivity;
        // The listener captures the given activity, so a later call replaces both the stored field
        // and the arrow's target.
        titleLayout.toolbar.setNavigationOnClickListener(v -> mActivity.finish());
    }
}
