/*
 * Looks up the sports home views once and ties the three run types together with fixed codes:
 * morning 2, sunshine 1 and freedom 0. These codes are used both as the record lines' tags and as
 * the startSports arguments. setMenuSetMap hides a run type's button and its record line together.
 * The three record setters rewrite the matching line's text from runNum and sportRange.
 */
package com.ixrinia.student.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.ixrinia.base.v2.base.ViewBinding;
import com.ixrinia.base.v2.common.utils.MapValues;
import com.ixrinia.base.v2.common.view.SportCardView;
import com.ixrinia.student.R;
import com.ixrinia.student.v2.ui.SportsHomeActivity;
import com.ixrinia.student.v2.vm.SportsHomeViewModel;

import java.util.Locale;
import java.util.Map;

/**
 * Binding of ac_v2_sports_home. The start buttons start a run through the view model, the back
 * arrow finishes backEvent and the permission link opens its permission settings; the menu set
 * shows the run types offered, and each record map its line on the record card. Tapping a line
 * sets the card's tag to that line's run type and clicks the card.
 */
public class AcV2SportsHomeBinding implements ViewBinding {
    private final View root;
    public final LayoutV2TitleBinding titleLayout;
    public final MapView map;
    public final SportCardView recordSwitcher;
    public final TextView tvMorningRecord;
    public final TextView tvSunshineRecord;
    public final TextView tvFreedomRecord;
    public final Button btMorning;
    public final Button btSunshine;
    public final Button btFreedom;
    public final TextView tvPermissionSet;
    private SportsHomeViewModel mViewModel;

    private AcV2SportsHomeBinding(View root) {
        this.root = root;
        titleLayout = LayoutV2TitleBinding.bind(root.findViewById(R.id.title_layout));
        map = root.findViewById(R.id.map);
        recordSwitcher = root.findViewById(R.id.record_switcher);
        tvMorningRecord = root.findViewById(R.id.tv_morning_record);
        tvSunshineRecord = root.findViewById(R.id.tv_sunshine_record);
        tvFreedomRecord = root.findViewById(R.id.tv_freedom_record);
        btMorning = root.findViewById(R.id.bt_morning);
        btSunshine = root.findViewById(R.id.bt_sunshine);
        btFreedom = root.findViewById(R.id.bt_freedom);
        tvPermissionSet = root.findViewById(R.id.tv_permission_set);
        // These codes match the ones passed to startSports in setMViewModel; the tags here are
        // strings, while startSports takes ints.
        switchTo(tvMorningRecord, "2");
        switchTo(tvSunshineRecord, "1");
        switchTo(tvFreedomRecord, "0");
        // Each line gets its label text at once, before any server data arrives, whatever
        // MapValues returns for a null map.
        setMorningRecordMap(null);
        setSunshineRecordMap(null);
        setFreedomRecordMap(null);
    }

    public static AcV2SportsHomeBinding inflate(LayoutInflater inflater) {
        return new AcV2SportsHomeBinding(inflater.inflate(R.layout.ac_v2_sports_home, null, false));
    }

    @Override
    public View getRoot() {
        return root;
    }

    private void switchTo(View line, String sportsType) {
        line.setOnClickListener(v -> {
            // The tag is set before performClick so that the card's own click handling can read
            // the chosen run type.
            recordSwitcher.setTag(sportsType);
            recordSwitcher.performClick();
        });
    }

    public void setBackEvent(SportsHomeActivity backEvent) {
        titleLayout.toolbar.setNavigationOnClickListener(v -> backEvent.finish());
        tvPermissionSet.setOnClickListener(v -> backEvent.openPermissionSettings());
    }

    public SportsHomeViewModel getMViewModel() {
        return mViewModel;
    }

    public void setMViewModel(SportsHomeViewModel mViewModel) {
        this.mViewModel = mViewModel;
        // The buttons do nothing until the view model is set, because their listeners are only
        // attached here.
        btMorning.setOnClickListener(v -> mViewModel.startSports(2));
        btSunshine.setOnClickListener(v -> mViewModel.startSports(1));
        btFreedom.setOnClickListener(v -> mViewModel.startSports(0));
    }

    public void setMenuSetMap(Map<String, Object> menuSetMap) {
        show(menuSetMap, "isShowMorningRun", btMorning, tvMorningRecord);
        show(menuSetMap, "isShowSunRun", btSunshine, tvSunshineRecord);
        show(menuSetMap, "isShowFreedom", btFreedom, tvFreedomRecord);
    }

    private static void show(Map<String, Object> menuSetMap, String key, View button, View line) {
        // Only an int value of exactly 1 shows the pair; 0, any other number or a missing key
        // hides both the button and the line with GONE.
        int visibility = MapValues.getInt(menuSetMap, key) == 1 ? View.VISIBLE : View.GONE;
        button.setVisibility(visibility);
        line.setVisibility(visibility);
    }

    public void setMorningRecordMap(Map<String, Object> map) {
        tvMorningRecord.setText(record("早操跑步", map));
    }

    public void setSunshineRecordMap(Map<String, Object> map) {
        tvSunshineRecord.setText(record("阳光跑步", map));
    }

    public void setFreedomRecordMap(Map<String, Object> map) {
        tvFreedomRecord.setText(record("自由跑步", map));
    }

    private static String record(String name, Map<String, Object> map) {
        // For example, runNum 3 and sportRange 1.5 give 早操跑步：3次  1.50公里; Locale.US keeps a dot as
        // the decimal separator whatever the device's locale.
        return name + "：" + MapValues.getInt(map, "runNum") + "次  " + String.format(Locale.US, "%.2f", MapValues.getDouble(map, "sportRange")) + "公里";
    }
}
