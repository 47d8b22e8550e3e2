/*
 * Looks up the record list's tabs, refresh layout, list and empty view once from the inflated root
 * and fixes the title. It also holds the activity and a data map for the host screen to read back.
 */
package com.ixrinia.student.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ixrinia.base.v2.base.ViewBinding;
import com.ixrinia.student.R;
import com.ixrinia.student.v2.ui.record.RecordListActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.Map;

/** Binding of ac_v2_sports_record: the title bar's back arrow finishes mActivity. */
public class AcV2SportsRecordBinding implements ViewBinding {
    private final View root;
    public final LayoutV2TitleBinding titleLayout;
    public final TabLayout tlRunType;
    public final SmartRefreshLayout refresh;
    public final RecyclerView recyclerView;
    public final TextView tvEmptyView;
    private RecordListActivity mActivity;
    private Map<String, Object> dataSetMap;

    private AcV2SportsRecordBinding(View root) {
        this.root = root;
        titleLayout = LayoutV2TitleBinding.bind(root.findViewById(R.id.title_layout));
        tlRunType = root.findViewById(R.id.tl_run_type);
        refresh = root.findViewById(R.id.refresh);
        recyclerView = root.findViewById(R.id.recycler_view);
        tvEmptyView = root.findViewById(R.id.tv_empty_view);
        titleLayout.toolbar.setTitle("跑步记录");
    }

    public static AcV2SportsRecordBinding inflate(LayoutInflater inflater) {
        return new AcV2SportsRecordBinding(inflater.inflate(R.layout.ac_v2_sports_record, null, false));
    }

    @Override
    public View getRoot() {
        return root;
    }

    public RecordListActivity getMActivity() {
        return mActivity;
    }

    public void setMActivity(RecordListActivity mActivity) {
        this.mActivity = mActivity;
        // The arrow finishes the given activity; this class sets no arrow listener before this
        // call.
        titleLayout.toolbar.setNavigationOnClickListener(v -> mActivity.finish());
    }

    public Map<String, Object> getDataSetMap() {
        return dataSetMap;
    }

    /**
     * The map is only stored; nothing in this class updates a view from it.
     */
    public void setDataSetMap(Map<String, Object> dataSetMap) {
        this.dataSetMap = dataSetMap;
    }
}
