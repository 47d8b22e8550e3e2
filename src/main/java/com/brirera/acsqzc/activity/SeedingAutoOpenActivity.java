/*
 * Shows a guide for turning on auto-start and, when still needed, the overlay permission, with two
 * animated switch demos that begin after a short delay. The tip text and the open button use a
 * green highlight when the isRed extra is true and the user's app name matches one of two fixed
 * names, and a red-orange one otherwise. Tapping the container closes the screen, and onDestroy
 * stops both animations.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.PermissionHelper;
import util.AppLog;
import util.SoundPlayer;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.animator.SwitchOnAnimView;

public class SeedingAutoOpenActivity extends BaseActivity2 {

    public SwitchOnAnimView clickAnimView;
    public SwitchOnAnimView flowAnimView;
    public RelativeLayout flowLayout;
    public Handler handler = new Handler();
    public TextView stepOneText;
    public TextView openButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.argb(0x00, 0x00, 0x00, 0x00));
        setContentView(R.layout.activity_seeding_auto_open);
        clickAnimView = (SwitchOnAnimView)findViewById(R.id.click_on_anim_view);
        flowAnimView = (SwitchOnAnimView)findViewById(R.id.click_flow_anim_view);
        flowLayout = (RelativeLayout)findViewById(R.id.rl_flow);
        stepOneText = (TextView)findViewById(R.id.tv_step_one);
        // Only clickAnimView has its finger hidden here; flowAnimView is left as it is.
        clickAnimView.setFingerVisible(false);
        openButton = (TextView)findViewById(R.id.tv_open);
        boolean isRed = getIntent().getBooleanExtra("isRed", false);
        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (isRed && (SoundPlayer.getUserInfo().getAppName().equals("步道乐跑") || SoundPlayer.getUserInfo().getAppName().equals("体适能"))) {
            Spanned tips = Html.fromHtml("在当前页打开<font color=#3ECDA1>“自启动”</font>和<font color=#3ECDA1>“悬浮窗”</font>");
            // When overlay permission is already granted, the tip leaves out the overlay step and
            // the flow demo layout is hidden.
            if (PermissionHelper.getInstance().hasOverlayPermission()) {
                tips = Html.fromHtml("在当前页打开<font color=#3ECDA1>“自启动”</font>");
                flowLayout.setVisibility(View.GONE);
            }
            stepOneText.setText(tips);
            openButton.setBackgroundResource(R.drawable.accessibilty_green_button);
        } else {
            Spanned tips = Html.fromHtml("在当前页打开<font color=#FD5439>“自启动”</font>和<font color=#FD5439>“悬浮窗”</font>");
            if (PermissionHelper.getInstance().hasOverlayPermission()) {
                tips = Html.fromHtml("在当前页打开<font color=#FD5439>“自启动”</font>");
                flowLayout.setVisibility(View.GONE);
            }
            stepOneText.setText(tips);
            openButton.setBackgroundResource(R.drawable.button_background);
        }
        // The animations start 500 ms after creation. If the activity is destroyed first,
        // onDestroy has already nulled the views, and the resulting exception is caught and logged
        // here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    clickAnimView.startAnim();
                    flowAnimView.startAnim();
                }catch (Exception e){
                    AppLog.warn("TransparentActivity", e.getMessage());
                }
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        // Each animation is stopped and its field cleared before super.onDestroy, so a delayed
        // start that runs afterwards finds null views instead of starting them.
        if(flowAnimView != null){
            flowAnimView.stopAnim();
            flowAnimView = null;
        }
        if(clickAnimView != null){
            clickAnimView.stopAnim();
            clickAnimView = null;
        }
        super.onDestroy();
    }
}
