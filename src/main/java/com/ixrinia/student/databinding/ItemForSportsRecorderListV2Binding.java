/*
 * Binds one list row: setMap stores a record map and writes all its fields into the views. The two
 * click listeners set in the constructor read the map and mActivity fields at tap time, so a
 * recycled row acts on the record it was last given. mActivity must be set before the row can be
 * tapped.
 */
package com.ixrinia.student.databinding;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixrinia.base.v2.base.ViewBinding;
import com.ixrinia.base.v2.common.utils.MapValues;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.utils.DateUtil;
import com.ixrinia.student.v2.ui.record.RecordListActivity;

import java.util.Map;

import cn.bluemobi.dylan.http.JsonParse;

/**
 * Binding of item_for_sports_recorder_list_v2: a record's start time, distance (km), time, steps
 * (the sum of its step counts), remark and button text va (enabled by enable); the button calls
 * mActivity.uploadOrAppeal(map), a tap on the row mActivity.openRecordDetail(map).
 */
public class ItemForSportsRecorderListV2Binding implements ViewBinding {
    private final View root;
    public final TextView tvStartTime;
    public final TextView tvSportRange;
    public final TextView tvSportTime;
    public final TextView tvStepNumbers;
    public final TextView tvRemark;
    public final Button btAction;
    private Map<String, Object> map;
    private RecordListActivity mActivity;

    private ItemForSportsRecorderListV2Binding(View root) {
        this.root = root;
        tvStartTime = root.findViewById(R.id.tv_start_time);
        tvSportRange = root.findViewById(R.id.tv_sport_range);
        tvSportTime = root.findViewById(R.id.tv_sport_time);
        tvStepNumbers = root.findViewById(R.id.tv_step_numbers);
        tvRemark = root.findViewById(R.id.tv_remark);
        btAction = root.findViewById(R.id.bt_action);
        // Both listeners read the fields on each click instead of capturing values, so rebinding
        // with setMap needs no new listeners.
        root.setOnClickListener(v -> mActivity.openRecordDetail(map));
        btAction.setOnClickListener(v -> mActivity.uploadOrAppeal(map));
    }

    public static ItemForSportsRecorderListV2Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new ItemForSportsRecorderListV2Binding(
                inflater.inflate(R.layout.item_for_sports_recorder_list_v2, parent, attachToParent));
    }

    @Override
    public View getRoot() {
        return root;
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public void setMap(Map<String, Object> map) {
        this.map = map;
        // startTime is read as a double and then cast to long before formatting, for example
        // 1.5E12 becomes 1500000000000.
        tvStartTime.setText(DateUtil.format((long) MapValues.getDouble(map, "startTime"), "yyyy-MM-dd HH:mm"));
        tvSportRange.setText(MapValues.getString(map, "sportRange") + "公里");
        tvSportTime.setText(MapValues.getString(map, "sportTime"));
        tvStepNumbers.setText(steps(MapValues.getString(map, "stepNumbers")) + "步");
        String remark = MapValues.getString(map, "remark");
        tvRemark.setText(remark);
        // An empty remark hides its line with GONE, so the row closes up.
        tvRemark.setVisibility(TextUtils.isEmpty(remark) ? View.GONE : View.VISIBLE);
        btAction.setText(MapValues.getString(map, "va"));
        // The button's text and enabled state both come from the record, so the server decides
        // whether the action can be used.
        btAction.setEnabled(JsonParse.getBoolean(map, "enable"));
    }

    private static int steps(String stepNumbers) {
        int sum = 0;
        // Only text starting with "[" is parsed as a JSON integer array and summed, for example
        // [120,80] gives 200; any other text gives 0.
        if (stepNumbers.startsWith("[")) {
            for (Integer n : JSON.parseArray(stepNumbers, Integer.class)) {
                sum += n;
            }
        }
        return sum;
    }

    public RecordListActivity getMActivity() {
        return mActivity;
    }

    public void setMActivity(RecordListActivity mActivity) {
        this.mActivity = mActivity;
    }
}
