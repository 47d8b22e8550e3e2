/*
 * Looks up the run screen's map, stop button and readout views once from the inflated root. The
 * setters turn plain values into view state, choosing visibility from the notice text and the
 * clock flag.
 */
package com.ixrinia.student.databinding;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.ixrinia.base.v2.base.ViewBinding;
import com.ixrinia.student.R;
import com.ixrinia.student.common.view.LongPressToFinishButton;
import com.ixrinia.student.v2.ui.SportsActivity;

/**
 * Binding of ac_v2_sports. The title goes to the toolbar (the screen's title), the notice to its strip (hidden when
 * empty), isClock "1" shows the clock-in label, and the back arrow acts as the back key of
 * backEvent.
 */
public class AcV2SportsBinding implements ViewBinding {
    private final View root;
    public final LayoutV2TitleBinding titleLayout;
    public final MapView mMapView;
    public final LongPressToFinishButton btStop;
    public final TextView tvTime;
    public final TextView tvDistance;
    public final TextView tvSpeed;
    public final TextView tvPeisu;
    public final TextView tvGpsTips;
    public final TextView tvStep;
    public final ImageView ivGpsState;
    public final TextView tvNotice;
    public final TextView tvClock;

    private AcV2SportsBinding(View root) {
        this.root = root;
        titleLayout = LayoutV2TitleBinding.bind(root.findViewById(R.id.title_layout));
        mMapView = root.findViewById(R.id.m_map_view);
        btStop = root.findViewById(R.id.bt_stop);
        tvTime = root.findViewById(R.id.tv_time);
        tvDistance = root.findViewById(R.id.tv_distance);
        tvSpeed = root.findViewById(R.id.tv_speed);
        tvPeisu = root.findViewById(R.id.tv_peisu);
        tvGpsTips = root.findViewById(R.id.tv_gps_tips);
        tvStep = root.findViewById(R.id.tv_step);
        ivGpsState = root.findViewById(R.id.iv_gps_state);
        tvNotice = root.findViewById(R.id.tv_notice);
        tvClock = root.findViewById(R.id.tv_clock);
    }

    public static AcV2SportsBinding inflate(LayoutInflater inflater) {
        // The layout is inflated with no parent, so the caller attaches getRoot() itself; setTitle
        // casts the root's context to Activity, so the inflater must come from an activity.
        return new AcV2SportsBinding(inflater.inflate(R.layout.ac_v2_sports, null, false));
    }

    @Override
    public View getRoot() {
        return root;
    }

    /** The screen's title, which its action bar (the toolbar) shows. */
    public void setTitle(String title) {
        ((Activity) root.getContext()).setTitle(title);
    }

    public void setNotice(String notice) {
        tvNotice.setText(notice);
        // A null or empty notice hides the strip with GONE, so it takes no space; any other text
        // shows it.
        tvNotice.setVisibility(TextUtils.isEmpty(notice) ? View.GONE : View.VISIBLE);
    }

    public void setIsClock(String isClock) {
        // Only the exact string "1" shows the label; null, "0" or any other value hides it.
        tvClock.setVisibility("1".equals(isClock) ? View.VISIBLE : View.GONE);
    }

    public void setBackEvent(SportsActivity backEvent) {
        // The arrow goes through onBackPressed, so it behaves the same as the back key.
        titleLayout.toolbar.setNavigationOnClickListener(v -> backEvent.onBackPressed());
    }
}
