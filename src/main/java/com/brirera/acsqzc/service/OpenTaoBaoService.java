/*
 * Shows a small overlay window when the service is created, then opens a product when started with
 * an intent carrying an AccessiblityModel under the "model" extra. onCreate adds the overlay once,
 * before the first onStartCommand. Each start stores the model in the instance field, and
 * openProduct copies the model's link, deeplink and package name into a SeedingModel.ProductsBean
 * and hands it to ProductOpener. It then takes the overlay off screen. The window manager, view
 * and layout params are static, so they are shared by every instance and overwritten on each
 * creation.
 */
package com.brirera.acsqzc.service;

import util.AppLog;
import util.EventTracker;
import util.ProductOpener;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.AccessiblityModel;
import com.brirera.acsqzc.model.SeedingModel;

import java.lang.reflect.Method;

/**
 * 打开淘宝详情的服务
 */
public class OpenTaoBaoService extends Service {
    /**
     * Static and assigned in showFloatingView; openProduct reads windowManager and seedingView to
     * remove the overlay later.
     */
    public static WindowManager windowManager;
    public static View seedingView;
    public static WindowManager.LayoutParams layoutParams;
    public static String logTag = "OpenTaoBaoService";
    public OpenTaoBaoService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.log(logTag,"OpenTaoBaoService Created");
        showFloatingView();
    }

    /**
     * Replaced on every start command, so openProduct always works on the most recent intent's
     * model.
     */
    public AccessiblityModel model;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts the service, leaves model null, and
        // openProduct then returns without doing anything.
        model = intent == null ? null : (AccessiblityModel) intent.getSerializableExtra("model");
        AppLog.log(logTag,"mModel="+model);
        openProduct();
        return super.onStartCommand(intent, flags, startId);
    }


    @SuppressLint("ClickableViewAccessibility")
    private void showFloatingView() {
        // A new params object on each creation replaces the static one shared with other
        // instances.
        layoutParams = new WindowManager.LayoutParams();
        //获取应用Context
        Application application = getApplication();
        //设置WindowManager
        windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        //设置类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the overlay needs TYPE_APPLICATION_OVERLAY; older releases use the
            // system alert type.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        //设置不获取焦点
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        //设置背景颜色透明
        layoutParams.format = PixelFormat.RGBA_8888;
        //设置动画效果
        layoutParams.windowAnimations = android.R.style.Animation_Translucent;
        //设置重心位置
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        //设置悬浮窗口位置和长宽数据
        layoutParams.x = 0;
        layoutParams.y = 0;
        // With WRAP_CONTENT in both directions, the inflated layout's own size decides the window
        // size, anchored at the top-left corner (0, 0).
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The view is inflated with no parent, so the window params set here, not the layout
        // root's params, control its placement.
        LayoutInflater inflater = LayoutInflater.from(application);
        //获取浮动窗口视图所在布局
        seedingView = inflater.inflate(R.layout.floating_seeding_view, null);
        //测量宽高
        seedingView.measure(0,0);
        //添加浮窗
        windowManager.addView(seedingView, layoutParams);
    }

    /**
     * 通过 AppOpsManager 判断 10021 权限是否允许
     * @return true 允许  false禁止
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private boolean isOpAllowed() {
        // Looks up checkOpNoThrow(int, int, String) on the AppOpsManager by reflection and asks
        // about op 10021 for this app's uid and package.
        AppOpsManager ops = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        try {
            Class<?> cls = ops.getClass();
            Class<?>[] args = new Class[3];
            args[0] = int.class;
            args[1] = int.class;
            args[2] = String.class;

            Method checkOp = cls.getMethod("checkOpNoThrow", args);
            // Reflective checkOpNoThrow(op, uid, package). Any lookup or invoke failure counts as
            // not allowed.
            Integer mode = (Integer) checkOp.invoke(ops, 10021,
                    android.os.Process.myUid(), getPackageName());
            // The reflective call returns a boxed Integer that is unboxed here; only MODE_ALLOWED
            // counts as permitted.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            Log.e(logTag, "not support");
            return false;
        }
    }

    private void openProduct() {
        // Covers both a null intent and an intent without the "model" extra.
        if (model == null) {
            AppLog.log(logTag,"mModel is null");
            return;
        }
        //上报点击了优惠券通知
        EventTracker.getInstance().onEvent(this,"click_coupon_notif");

        // All three bean fields come from model.getData(), so the model must carry non-null data.
        SeedingModel.ProductsBean bean = new SeedingModel.ProductsBean();
        bean.setLink(model.getData().getSpop_link());
        bean.setDeeplink(model.getData().getSpop_deeplink());
        bean.setApp(model.getData().getPackageName());
        // The service itself is passed as the Context for the open call.
        ProductOpener.getInstance().open(this, bean);
        //移除浮窗（再次启动时它已被移除）
        if (seedingView.getParent() != null) windowManager.removeView(seedingView);
    }
}
