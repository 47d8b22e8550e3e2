/*
 * Shows the user's profile page. On each resume it reads the stored mobile number and the
 * permission state to pick the avatar, the label and the settings icon. It then fetches the points
 * total and schedules a delayed check that shows or hides a permission banner. All taps on the
 * page's entries arrive in one onClick, which maps the view id to a screen, passing a title and
 * address to the web view or an order type to SeedingOrderActivity. initViews must bind the view
 * fields before onResume touches them.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.AndroidScheduler;
import util.AppConfig;
import util.AppLog;
import util.PermissionHelper;
import util.PreferenceHelper;
import util.SoundPlayer;

import callback.ConsumerCallback;

import api.ApiClient;

import helper.PageNavigator;
import helper.SignInHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;

import com.brirera.acsqzc.R;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;

import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * 我的
 */
public class SeedingMyActivity extends BaseActivity2 implements View.OnClickListener {
    public TextView toLookText, pointsText, loginText;
    public ImageView settingImage, photoImage;//设置,头像
    public RelativeLayout orderLayout,loginLayout;
    public LinearLayout loginContainer;
    public TextView extraText;
    /**
     * Permission banner: permissionCheckTask shows or hides it, and tapping it hides it.
     */
    public RelativeLayout snackbarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar setup runs before setContentView, and setStatusBarFont runs
        // after it. The later call replaces the system UI value set here.
        setStatusBarColor(Color.argb(0, 0, 0, 0));
        setContentView(R.layout.my_seeding_seeding_fragment);
        setStatusBarFont(false);
        // initViews looks views up in the layout just inflated, so it must follow setContentView;
        // onResume depends on the fields it fills.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh check is posted 1.5 seconds after every resume, so the banner is not updated at
        // once on return.
        handler.postDelayed(permissionCheckTask, 1500L);
        //用户登陆信息
        if (!PreferenceHelper.getInstance().getString("user_mobile").equals("")) {
            loginText.setText(PreferenceHelper.getInstance().getString("user_mobile"));
            photoImage.setImageResource(R.mipmap.login_photo);
            photoImage.setOnClickListener(null);
            loginContainer.setOnClickListener(null);
        } else {
            photoImage.setImageResource(R.mipmap.photo);
            photoImage.setOnClickListener(this);
            loginContainer.setOnClickListener(this);
        }
        //设置界面
        if (PermissionHelper.getInstance().hasPermission()) {
            settingImage.setImageResource(R.mipmap.open_permission);
            settingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SeedingMyActivity.this, SeedingSettingActivity.class));
                }
            });
        } else {
            settingImage.setImageResource(R.mipmap.close_permission);
            settingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SeedingMyActivity.this, AccessibiltyPermissionActivity.class));
                }
            });
        }
        // Points are fetched on every resume, so the total is read again each time the page comes
        // back.
        loadPoints();
    }

    /**
     * When the boolean preference mobile_state is true, the task returns and leaves the banner as
     * it was. Otherwise the banner is visible exactly when the permission is missing.
     */
    public Runnable permissionCheckTask = new Runnable() {
        @Override
        public void run() {
            //判断开关是否打开
            if (PreferenceHelper.getInstance().getBoolean("mobile_state")) {
                return;
            }

            if (PermissionHelper.getInstance().hasPermission()) {
                snackbarLayout.setVisibility(View.GONE);
            } else {
                snackbarLayout.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Posts ak and sessionid as a JSON body, and the TreeMap makes Gson write the keys in sorted
     * order. The call runs on the io scheduler, and the callbacks run on the scheduler from
     * AndroidScheduler.mainThread(). Only a reply whose r is 1 changes the total, any other r
     * keeps the old text, and failures are only logged.
     */
    private void loadPoints() {
        Map<String, Object> parames = new TreeMap<>();
        parames.put("ak", SoundPlayer.getAppKey());
        SoundPlayer.getInstance();
        parames.put("sessionid", SoundPlayer.getSessionId());
        ApiClient apiClient = new ApiClient();
        Gson gson = new Gson();
        String json = gson.toJson(parames);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        apiClient.queryPoints(requestBody)
                .observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.getInt("r") == 1) {
                            pointsText.setText(jsonObject.getString("points"));
                        }
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLog.log("SeedingMainActivity", throwable.getMessage());
                    }
                });
    }

    private void initViews() {
        toLookText = findViewById(R.id.tv_to_look);
        pointsText = findViewById(R.id.tv_gode_size);
        settingImage = findViewById(R.id.iv_to_setting);
        loginLayout = findViewById(R.id.rl_login);
        loginText = findViewById(R.id.tv_to_login);
        orderLayout = findViewById(R.id.rl_order);
        toLookText.setOnClickListener(this);
        findViewById(R.id.tv_to_goods).setOnClickListener(this);
        findViewById(R.id.tv_sign_in).setOnClickListener(this);
        findViewById(R.id.rl_score).setOnClickListener(this);
        findViewById(R.id.tv_shengqian).setOnClickListener(this);
        findViewById(R.id.tv_gode_result).setOnClickListener(this);

        photoImage = findViewById(R.id.iv_photo);
        loginContainer = findViewById(R.id.ll_to_login);
        findViewById(R.id.rl_invite_friend).setOnClickListener(this);
        findViewById(R.id.tv_goods_order).setOnClickListener(this);
        findViewById(R.id.tv_wm_order).setOnClickListener(this);
        findViewById(R.id.tv_other_order).setOnClickListener(this);
        // The order entries are made visible each time the page is created.
        orderLayout.setVisibility(View.VISIBLE);

        snackbarLayout = findViewById(R.id.sncakbar_relativeLayout);
        ((TextView) findViewById(R.id.tv_content)).setText(AppConfig.appName + "发生故障，需要手动开启");
        // Tapping hides the banner before opening the permission screen, and the delayed check
        // after the next resume can show it again.
        snackbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbarLayout.setVisibility(View.GONE);
                startActivity(new Intent(SeedingMyActivity.this, AccessibiltyPermissionActivity.class));
            }
        });
    }

    @Override
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        setStatusBarColor(this, color, 0);
        // 2048: force not fullscreen, 1024: fullscreen
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // layout stable | layout fullscreen
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void setStatusBarColor(Activity activity, @ColorInt int color, @IntRange(from = 0, to = 255) int alpha) {
        StatusBarUtil.setColor(activity, color, alpha);
    }

    @Override
    public void setStatusBarFont(boolean lightIcons) {
        View decorView = getWindow().getDecorView();
        // 9216 additionally asks for a light status bar
        if (lightIcons) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        if (v.getId() == R.id.tv_to_look) {
            intent = new Intent(SeedingMyActivity.this, IntegralListActivity.class);
        } else if (v.getId() == R.id.rl_score) {
            intent = new Intent(SeedingMyActivity.this, AczkWebViewActivity.class);
            intent.putExtra("title", "积分兑换");
            intent.putExtra("url", "http://api.example/weixin/tb/pd/lp");
        } else if (v.getId() == R.id.iv_photo || v.getId() == R.id.ll_to_login) {
            intent = new Intent(this, SeedingLoginActivity.class);
        } else if (v.getId() == R.id.tv_shengqian) {
            //每日种草攻略
            intent = new Intent(this, AczkWebViewActivity.class);
            intent.putExtra("url", "http://api.example/weixin/tb/pd/sn/2846/3");
            intent.putExtra("title", "每日种草攻略");
        } else if (v.getId() == R.id.tv_gode_result) {
            // The result page and the daily sign-in go through helpers, so these branches return
            // before the shared startActivity.
            PageNavigator.showResult(this);
            return;
        } else if (v.getId() == R.id.tv_to_goods) {
            intent = new Intent(SeedingMyActivity.this, AczkWebViewActivity.class);
            intent.putExtra("title", "积分兑换");
            intent.putExtra("url", "http://api.example/weixin/tb/pd/lp");
        } else if (v.getId() == R.id.tv_goods_order) {
            // The type extra, 1, 2 or 3, becomes SeedingOrderActivity's starting orderType and is
            // sent as order_type.
            intent = new Intent(this, SeedingOrderActivity.class);
            intent.putExtra("type", "1");
        } else if (v.getId() == R.id.tv_wm_order) {
            intent = new Intent(this, SeedingOrderActivity.class);
            intent.putExtra("type", "2");
        } else if (v.getId() == R.id.tv_other_order) {
            intent = new Intent(this, SeedingOrderActivity.class);
            intent.putExtra("type", "3");
        } else if (v.getId() == R.id.rl_invite_friend) {
            //邀请好友
            intent = new Intent(this, SeedingWinRecordActivity.class);
        } else if (v.getId() == R.id.tv_sign_in) {
            //每日签到

            SignInHelper.start(this);
            return;
        } else {
            return;
        }
        startActivity(intent);
    }
}
