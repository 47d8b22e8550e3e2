package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.AppConfig;
import util.DeviceUtils;
import util.EventTracker;
import util.PermissionHelper;
import util.PreferenceHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.adapter.AutoScrollViewPager;
import com.brirera.acsqzc.widget.RoundRectImageView;
import com.jaeger.library.StatusBarUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import banner.BannerAdapter;

import dialog.CommonDialog;
import dialog.ExitDialog;
import dialog.GuideDialog;
import dialog.HtmlDialog;

import service.AccessibilityHelper;

import battery.BatteryOptimizer;

public class AccessibiltyPermissionActivity extends BaseActivity2 {

    public BannerAdapter<Integer> bannerAdapter;
    public long lastBackPressTime = 0;
    public ImageView accessibilityImage;
    public ImageView flowWindowImage;
    public ImageView batteryImage;
    public TextView nameText;
    public TextView contentText;
    public CheckBox checkBox;
    public AutoScrollViewPager bannerPager;
    public androidx.appcompat.app.AlertDialog dialog;
    public boolean needRecheck = false;
    public Handler handler = new Handler();
    public Runnable permissionCheckTask = this::onPermissionCheckDelayed;
    public Runnable batteryCheckTask = this::onBatteryCheckDelayed;

    /**
     * Runs one second after returning from the overlay request (code 10011). If overlay is granted
     * it moves on to the background check; if not, it asks for overlay again. Icons are refreshed
     * on every path.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void onPermissionCheckDelayed() {
        if (PermissionHelper.getInstance().hasOverlayPermission()) {
            EventTracker.getInstance().onEvent(AccessibiltyPermissionActivity.this, "open_flow_window");
            if (AccessibilityHelper.getInstance().isBackgroundAllowed()) {
                onPermissionsEnabled();
            } else {
                // "最后一步操作，允许" or "允许"
                String prefix = DeviceUtils.getBrand().equals("vivo") ? "允许" : "最后一步操作，允许";
                // The brand check only changes the wording in front of the app name; the same
                // dialog is shown either way.
                showKeepAliveDialog(prefix + AppConfig.appName + "保持在后台运行，持续为您查找和领取优惠券💰");
            }
        } else {
            requestOverlayPermission();
        }
        updateImages();
    }

    @Override
    public void setStatusBarColor(Activity activity, @ColorInt int colorRgb,
                               @IntRange(from = 0, to = 255) int alpha) {
        // Alpha 0 together with Color.argb(0, 0, 0, 0) from onCreate gives a fully transparent
        // status bar.
        StatusBarUtil.setColor(activity, colorRgb, alpha);
    }

    @Override
    public void setStatusBarFont(boolean lightIcons) {
        View decorView = getWindow().getDecorView();
        int option = 0;
        if (lightIcons) {
            // Without SYSTEM_UI_FLAG_LIGHT_STATUS_BAR the system draws light icons. Adding that
            // flag is what makes them dark.
            option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            // 深色状态栏图标
            option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        }
        // setSystemUiVisibility replaces the whole flag set. Calling this after initStatusBar
        // drops the LAYOUT_STABLE flag that setStatusBarColor(int) set.
        decorView.setSystemUiVisibility(option);
    }

    @Override
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        setStatusBarColor(this, color, 0);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 内容延伸到状态栏下方
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public BannerAdapter.BannerListener<Integer> bannerListener;

    {
        // Built in an instance initializer so it already exists when setupViews passes it to the
        // BannerAdapter constructor.
        bannerListener = new BannerAdapter.BannerListener<Integer>() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onItemClick(int position, Integer value) {
                // Every entry point uses the same gate. With needRecheck set, or the agreement box
                // ticked, it goes to the permission chain; otherwise the guide dialog is shown
                // first.
                if (needRecheck || checkBox.isChecked()) {
                    checkAllPermissions();
                } else {
                    showAccessibilityGuide();
                }
            }
        };
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void setupViews(List<Integer> list1) {
        bannerPager = findViewById(R.id.banner);
        TextView tv_secend_line = findViewById(R.id.tv_secend_line);
        TextView tv_info = findViewById(R.id.tv_info);
        tv_info.setText("我已阅读并同意" + AppConfig.appName);
        tv_secend_line.setText("请开启必要权限，以便" + AppConfig.appName + "正常工作");

        // These handlers read checkBox only when clicked, so assigning it further down in
        // setupViews is enough.
        findViewById(R.id.rl_accessiblity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needRecheck || checkBox.isChecked()) {
                    checkAllPermissions();
                } else {
                    showAccessibilityGuide();
                }
            }
        });
        findViewById(R.id.rl_flow_window).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needRecheck || checkBox.isChecked()) {
                    checkAllPermissions();
                } else {
                    showAccessibilityGuide();
                }
            }
        });

        findViewById(R.id.rl_battery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needRecheck || checkBox.isChecked()) {
                    checkAllPermissions();
                } else {
                    showAccessibilityGuide();
                }
            }
        });

        accessibilityImage = findViewById(R.id.iv_accessiblity_two);
        flowWindowImage = findViewById(R.id.iv_flow_window_two);
        batteryImage = findViewById(R.id.iv_battery_two);
        nameText = findViewById(R.id.tv_name);
        contentText = findViewById(R.id.tv_content);
        // Other brands keep the title from the layout.
        if ("xiaomi".equals(DeviceUtils.getBrand()) || "redmi".equals(DeviceUtils.getBrand())) {
            nameText.setText("允许后台运行");
        } else if ("vivo".equals(DeviceUtils.getBrand())) {
            nameText.setText("后台运行和耗电管理");
        }
        contentText.setText("允许持续检测隐藏优惠券，7天只消耗1%电量");
        // Needs the three image views looked up just above, otherwise it would dereference null.
        updateImages();

        // 注册轮播图监听器
        bannerAdapter = new BannerAdapter<Integer>(this, bannerListener) {

            // Left empty on purpose: banner items show no title.
            @Override
            public void bindTitle(TextView textView, int position, Integer value) {
            }

            @Override
            public void bindImage(RoundRectImageView imageView, int position, Integer value) {
                imageView.setRadius(5);
                Picasso.with(AccessibiltyPermissionActivity.this).load(value).into(imageView);
            }
        };
        bannerPager.setAdapter(bannerAdapter);
        bannerAdapter.setData(list1);
        checkBox = findViewById(R.id.checkbox);
        findViewById(R.id.tv_open).setOnClickListener(new View.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onClick(View v) {
                if (needRecheck || checkBox.isChecked()) {
                    checkAllPermissions();
                } else {
                    showAccessibilityGuide();
                }
            }
        });
        findViewById(R.id.tv_my_think).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().onEvent(AccessibiltyPermissionActivity.this, "standingOff");
                showRefuseDialog();
            }
        });
        findViewById(R.id.tv_service).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AccessibiltyPermissionActivity.this, ServiceActivity.class));
            }
        });
        findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AccessibiltyPermissionActivity.this, SeedingIntimityActivity.class));
            }
        });
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is set up before setContentView, and the icon colour is applied after it.
        setStatusBarColor(Color.argb(0, 0, 0, 0));
        setContentView(R.layout.activity_seeding_accessibilty_permission);
        setStatusBarFont(false);
        // 跳转页面标记
        PreferenceHelper.getInstance().putBoolean("showPermissionActivity", true);
        EventTracker.getInstance().onEvent(this, "open_accessiblity_page_one");

        // Items are shown in the order they are added, not in resource-name order.
        List<Integer> list1 = new ArrayList<>();
        list1.add(R.mipmap.banner_0);
        list1.add(R.mipmap.banner_1);
        list1.add(R.mipmap.banner_5);
        list1.add(R.mipmap.banner_2);
        list1.add(R.mipmap.banner_3);
        list1.add(R.mipmap.banner_4);

        setupViews(list1);
    }

    @Override
    public void onDestroy() {
        // Any dialog still showing is dismissed before super.onDestroy so it is not left attached
        // to a finishing window. Only dialogs stored in this field are covered.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        super.onDestroy();
        bannerPager.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guarded because bannerPager is only assigned once setupViews has run.
        if (bannerPager != null) {
            bannerPager.stopAutoScroll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerPager != null) {
            bannerPager.startAutoScroll();
        }
    }

    private void onPermissionsEnabled() {
        showEnabledDialog();
    }

    private void showEnabledDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Confirming here is the only path in this screen that closes it after all permissions are
        // granted.
        dialog = CommonDialog.show(AccessibiltyPermissionActivity.this, null,
                AppConfig.appName + "已开启,\n今后将会帮您持续省钱啦！", "好的", false, new CommonDialog.Callback() {
                    @Override
                    public void clickNegative() {
                    }

                    @Override
                    public void clickPositive() {
                        EventTracker.getInstance().onEvent(AccessibiltyPermissionActivity.this, "onclick_ok");
                        AccessibiltyPermissionActivity.this.finish();
                    }
                });
    }

    private void exitOnDoubleBack() {
        // lastBackPressTime starts at 0, so the first press always shows the toast. For example,
        // presses at t and t+1500 ms exit. A second press at t+2500 ms shows the toast again and
        // restarts the 2000 ms window.
        long timeDiff = System.currentTimeMillis() - lastBackPressTime;
        if (timeDiff > 2000) {
            Toast.makeText(AccessibiltyPermissionActivity.this, "再按返回键一次退出", Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    private void showRefuseDialog() {
        String msg = "<font color=#666666>" + "真的放弃“ " + AppConfig.appName + " ”帮您省钱吗？按原价" +
                "在淘宝、京东购物，一年至少多花几千元呢</font>";
        // Only one dialog is kept in the dialog field; any one already showing is closed before
        // the next is stored.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = HtmlDialog.show(AccessibiltyPermissionActivity.this, Html.fromHtml(msg),
                new HtmlDialog.Callback() {
                    @Override
                    public void onDismiss() {
                        // Declining leads to the exit confirmation. That dialog is not stored in
                        // the dialog field.
                        showExitConfirm();
                        EventTracker.getInstance().onEvent(AccessibiltyPermissionActivity.this, "accessiblity_refuse_button");
                    }

                    @Override
                    public void onOpen() {
                        EventTracker.getInstance().onEvent(AccessibiltyPermissionActivity.this, "accessiblity_open_button");
                        if (needRecheck || checkBox.isChecked()) {
                            checkAllPermissions();
                        } else {
                            showAccessibilityGuide();
                        }
                    }
                });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void updateImages() {
        // All three icons are reset to the default first. A permission revoked since the last
        // refresh then falls back instead of keeping the granted icon.
        accessibilityImage.setImageResource(R.mipmap.accessiblity_two);
        flowWindowImage.setImageResource(R.mipmap.accessiblity_two);
        batteryImage.setImageResource(R.mipmap.accessiblity_two);

        if (PermissionHelper.getInstance().isAccessibilityEnabled()) {
            accessibilityImage.setImageResource(R.mipmap.flow_window_two);
        }

        if (PermissionHelper.getInstance().hasOverlayPermission()) {
            flowWindowImage.setImageResource(R.mipmap.flow_window_two);
        }

        if (AccessibilityHelper.getInstance().isBackgroundAllowed()) {
            batteryImage.setImageResource(R.mipmap.flow_window_two);
        }
    }
    /**
     * 请求权限，已经有权限的直接通过
     *
     * @param activity
     * @param requestCode
     */
    private void requestPermission(AppCompatActivity activity, int requestCode) {
        // Already granted means no request, so no result arrives for code 10011 and
        // onPermissionCheckDelayed is not scheduled from here.
        if (PermissionHelper.getInstance().hasOverlayPermission()) {
            return;
        }

        PermissionHelper.getInstance().requestOverlayPermission(activity, requestCode);
    }

    private void requestOverlayPermission() {
        // 10011 must match the overlay branch in onActivityResult.
        requestPermission(this, 10011);
    }

    private void showAccessibilityGuide() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        dialog = GuideDialog.show(AccessibiltyPermissionActivity.this, new GuideDialog.Callback() {

            @Override
            public void onDismiss() {
            }

            @Override
            public void onOpen() {
                // Accepting the guide ticks the agreement box, so later clicks skip the guide.
                checkBox.setChecked(true);
                checkAllPermissions();
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void onBatteryCheckDelayed() {
        // This walks the whole chain again, so a background or battery step still missing is
        // asked for before the enabled dialog. The icons are refreshed as before.
        checkAllPermissions();
        updateImages();
    }

    private void showExitConfirm() {
        ExitDialog.show(AccessibiltyPermissionActivity.this, "虽然恋恋不舍，但您仍然可以在APP中再次开启“" + AppConfig.appName + "”。", Boolean.FALSE, new ExitDialog.Callback() {

            @Override
            public void onDismiss() {
            }

            @Override
            public void onOpen() {
                finish();
            }
        });
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each result either advances exactly one step of the chain or schedules a delayed
        // re-check. The user is walked accessibility → overlay → background → battery across
        // several returns to this screen.
        if (requestCode == 10010) {// 无障碍

            if (PermissionHelper.getInstance().isAccessibilityEnabled()) {
                EventTracker.getInstance().onEvent(this, "user_open_accessiblity");
                if (PermissionHelper.getInstance().hasOverlayPermission()) {
                    if (AccessibilityHelper.getInstance().isBackgroundAllowed()) {
                        onPermissionsEnabled();
                    } else {
                        showKeepAliveDialog("最后一步操作，允许" + AppConfig.appName + "保持在后台运行，持续为您查找和领取优惠券💰");
                    }
                } else {
                    requestOverlayPermission();
                }
            }

            this.updateImages();

        } else if (requestCode == 10011) {// 悬浮窗
            // The overlay state is read one second later in permissionCheckTask, not inside this
            // callback.
            handler.postDelayed(permissionCheckTask, 1000);
        } else if (requestCode == 10013) {
            // On the matching brand, if the battery flag is not yet set the battery dialog comes
            // first. Otherwise the delayed check runs, as on every other brand.
            if (DeviceUtils.getBrand().equals("vivo")) {
                if (!PreferenceHelper.getInstance().getBoolean("background_battery_hignt"))
                    showBatteryDialog();
                else
                    handler.postDelayed(batteryCheckTask, 1000);
            } else {
                handler.postDelayed(batteryCheckTask, 1000);
            }
        } else if (requestCode == 10014) {
            handler.postDelayed(batteryCheckTask, 1000);
        }
    }

    @Override
    public void onBackPressed() {
        exitOnDoubleBack();
    }

    private void showKeepAliveDialog(String content) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = CommonDialog.show(AccessibiltyPermissionActivity.this, "保持后台权限:", content, "好的", false,
                new CommonDialog.Callback() {

                    @Override
                    public void clickNegative() {
                    }

                    @Override
                    public void clickPositive() {
                        // The result of this request is handled in onActivityResult, not here.
                        AccessibilityHelper.getInstance().requestBackgroundPermission(AccessibiltyPermissionActivity.this);
                    }
                });
    }

    private void showBatteryDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = CommonDialog.show(AccessibiltyPermissionActivity.this, "耗电管理:",
                "最后一步，防止因系统耗电管理机制，而结束APP进程。", "好的", false, new CommonDialog.Callback() {

                    @Override
                    public void clickNegative() {
                    }

                    @Override
                    public void clickPositive() {
                        BatteryOptimizer.openBatterySettings(AccessibiltyPermissionActivity.this);
                    }
                });
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkAccessibility() {

        // The accessibility settings screen is opened with code 10010, which brings control back
        // to the accessibility branch of onActivityResult.
        if (!PermissionHelper.getInstance().isAccessibilityEnabled()) {

            EventTracker.getInstance().onEvent(this, "openAccessiblityButton");
            PermissionHelper.getInstance().openAccessibilitySettings(this, 10010);

        } else {
            if (PermissionHelper.getInstance().hasOverlayPermission()) {
                onPermissionsEnabled();
            } else {
                requestOverlayPermission();
            }
        }

        this.updateImages();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkAllPermissions() {
        if (!PermissionHelper.getInstance().isAccessibilityEnabled()) {
            EventTracker.getInstance().onEvent(this, "openAccessiblityButton");
            PermissionHelper.getInstance().openAccessibilitySettings(this, 10010);
        } else if (!PermissionHelper.getInstance().hasOverlayPermission()) {
            requestOverlayPermission();
        } else if (!AccessibilityHelper.getInstance().isBackgroundAllowed()) {
            String prefix = DeviceUtils.getBrand().equals("vivo") ? "允许" : "最后一步操作，允许";
            showKeepAliveDialog(prefix + AppConfig.appName + "保持在后台运行，持续为您查找和领取优惠券💰");
        } else if (!PreferenceHelper.getInstance().getBoolean("background_battery_hignt")) {
            showBatteryDialog();
        } else {
            onPermissionsEnabled();
        }
    }
    /**
     * Appends banner_0 again each time, so the banner can hold duplicate items.
     */
    public void add(View view) {
        bannerAdapter.addItem(R.mipmap.banner_0);
    }
}
