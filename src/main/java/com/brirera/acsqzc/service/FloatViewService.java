package com.brirera.acsqzc.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.CouponModel;
import com.brirera.acsqzc.widget.RoundRectImageView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import api.ApiClient;

import callback.ConsumerCallback;

import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import util.PreferenceHelper;
import util.AppLog;
import util.AndroidScheduler;
import util.SoundPlayer;
import util.AppConfig;
import util.TimerFactory;

public class FloatViewService extends Service {

    public static final String TAG = "ACZK_FloatViewService";
    public View floatView;
    public View menuView;
    public View halfView;
    public View noShowView;
    public int screenWidth;
    public int screenHeight;
    public WindowManager windowManager;
    /**
     * One LayoutParams instance is shared by all four overlay views. Every show path therefore
     * sets width and height before addView.
     */
    public WindowManager.LayoutParams params;
    public ImageView touchButton;
    public TextView alertText;
    public AutoHideTimer autoHideTimer;
    public boolean isRightSide = true;
    public TextView moneyText;
    public LinearLayout itemOne;
    public LinearLayout itemTwo;
    public LinearLayout itemThree;
    public ImageView closeIcon;
    public LinearLayout rootLayout;
    public CountDownTimer countDownTimer;
    public TextView closeText;
    /**
     * Tracks which overlay is showing, as set below: 0 floating button, 1 menu, 2 half view, 3
     * no-show prompt, 4 none. It is only logged, never branched on.
     */
    public int flowType = 4;

    @SuppressLint("ClickableViewAccessibility")
    private void initParams() {
        params = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        // From API 26 only TYPE_APPLICATION_OVERLAY may be used to draw over other apps. Older
        // versions use TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input stays with the app underneath. The flag also lets touches
        // outside this window pass through to that app.
        params.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
        params.windowAnimations = android.R.style.Animation_Translucent;
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.x = 0;
        // 初始位置按竖屏尺寸给定，未区分横竖屏
        params.y = screenHeight - 500;
    }

    /**
     * Replaces whatever overlay is showing with the compact button and restarts the 4 s timer
     * before it collapses to the half view.
     */
    private void showFloatWindow() {
        removeAllViews();
        flowType = 0;
        params.height = LayoutParams.WRAP_CONTENT;
        params.width = LayoutParams.WRAP_CONTENT;
        windowManager.addView(floatView, params);
        autoHideTimer = new AutoHideTimer(4000, 1000);
        autoHideTimer.start();
    }

    /**
     * The background is picked from the side of the last release, and the default is the right
     * side.
     */
    private void showHalfView() {
        removeAllViews();
        flowType = 2;
        Log.e(TAG, "显示一半");
        if (isRightSide) {
            alertText.setBackgroundResource(R.drawable.half_backgroud);
        } else {
            alertText.setBackgroundResource(R.drawable.left_half_backgroud);
        }
        params.height = LayoutParams.WRAP_CONTENT;
        params.width = LayoutParams.WRAP_CONTENT;
        windowManager.addView(halfView, params);
    }

    @SuppressLint("InflateParams")
    private void showCoupon(final CouponModel model) {
        // A null model returns before anything is inflated, so no overlay view exists after this
        // call.
        if (model == null) {
            return;
        }
        // An overlay still showing from an earlier coupon is removed before the new one.
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getApplication());
        floatView = inflater.inflate(R.layout.tb_normal_window, null);
        flowType = 0;
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        windowManager.addView(floatView, params);

        // bindCouponView must run before the first touch, because the tap path reads itemOne to
        // itemThree and closeText from the menu it binds.
        touchButton = floatView.findViewById(R.id.alert_window_imagebtn);
        moneyText = floatView.findViewById(R.id.tv_monery);
        moneyText.setText("省" + model.getFanli_data().getFanli_price() + "元");
        floatView.findViewById(R.id.iv_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLimitTips();
            }
        });

        menuView = inflater.inflate(R.layout.alert_window_menu, null);
        menuView.findViewById(R.id.rl_fanli).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                showFloatWindow();
            }
        });
        rootLayout = menuView.findViewById(R.id.relativelayout);
        halfView = inflater.inflate(R.layout.right_half_alert_layout, null);
        TextView pasteLinkStepText = menuView.findViewById(R.id.tv_dic);
        pasteLinkStepText.setText(Html.fromHtml("2、打开<font color='#84460e'>微信</font>，找到您的专属客服，将商品链接粘贴发给TA"));

        TextView addServicePromptText = menuView.findViewById(R.id.tv_aidsd);
        addServicePromptText.setText(Html.fromHtml("还没有添加<font color='#F8C08E'>微信</font>客服？"));

        TextView scanMethodText = menuView.findViewById(R.id.tv_nskn);
        scanMethodText.setText(Html.fromHtml("方法1：截图后,<font color='#F8C08E'>微信</font>扫码添加"));

        TextView copyMethodText = menuView.findViewById(R.id.tv_nsknq);
        copyMethodText.setText(Html.fromHtml("方法2：复制<font color='#F8C08E'>微信</font>号，到<font color='#F8C08E'>微信</font>添加"));

        noShowView = inflater.inflate(R.layout.alert_window_menu_no_show, null);
        noShowView.findViewById(R.id.iv_goods_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFloatWindow();
            }
        });
        noShowView.findViewById(R.id.tv_keep_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFloatWindow();
            }
        });
        noShowView.findViewById(R.id.tv_no_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAllViews();
                requestCutdown();
            }
        });

        closeText = menuView.findViewById(R.id.tv_taobao_coupon_close);

        bindCouponView(menuView, model);

        alertText = halfView.findViewById(R.id.alert_window_text);

        // Measures once with no size limits, so touchButton.getMeasuredWidth() is usable for drag
        // and snap math before any layout pass has run.
        floatView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        touchButton.setOnTouchListener(new View.OnTouchListener() {

            public float downX;
            public float downY;
            public float downRawX;
            public float downRawY;
            public int centerX;

            public long downTime;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        floatView.setAlpha(1.0f);
                        // Stops the pending collapse to the half view while the finger is down. It
                        // is restarted on release after a drag.
                        autoHideTimer.cancel();
                        downX = event.getX();
                        downY = event.getY();
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        downTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int moveX = (int) (event.getRawX() - downRawX);
                        int moveY = (int) (event.getRawY() - downRawY);
                        centerX = (int) event.getRawX() + touchButton.getMeasuredWidth() / 2;
                        // The window is anchored BOTTOM|RIGHT, so x counts leftward from the right
                        // edge and y upward from the bottom. Moves are therefore subtracted: a 30
                        // px drag to the right gives moveX = 30 and lowers params.x by 30, which
                        // moves the window 30 px right.
                        params.x = params.x - moveX;
                        params.y = params.y - moveY;
                        try {
                            params.height = LayoutParams.WRAP_CONTENT;
                            params.width = LayoutParams.WRAP_CONTENT;
                            // updateViewLayout throws if floatView is no longer attached, for
                            // example after another overlay replaced it. Such moves are dropped.
                            windowManager.updateViewLayout(floatView, params);
                        } catch (Exception e) {
                        }
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // The side is taken from the raw release point against half the screen
                        // width, and it decides which half-view background is used later.
                        if (screenWidth / 2 <= event.getRawX()) {
                            isRightSide = true;
                        } else {
                            isRightSide = false;
                        }
                        // A release counts as a tap when neither axis moved 3 px or more in
                        // view-local coordinates. Holding longer than 1500 ms makes it a long
                        // press.
                        if (Math.abs(downY - event.getY()) < 3 && Math.abs(downX - event.getX()) < 3) {
                            // fanli_code "1" shows the full-screen prompt asking whether to keep
                            // showing. Any other code just removes the overlays.
                            if (System.currentTimeMillis() - downTime > 1500) {
                                String fanliCode = model.getFanli_code();
                                if ("1".equals(fanliCode)) {
                                    autoHideTimer.cancel();
                                    removeAllViews();
                                    flowType = 3;
                                    params.height = LayoutParams.MATCH_PARENT;
                                    params.width = LayoutParams.MATCH_PARENT;
                                    windowManager.addView(noShowView, params);
                                } else {
                                    removeAllViews();
                                }
                            } else {
                                autoHideTimer.cancel();
                                removeAllViews();
                                flowType = 1;
                                itemOne.setVisibility(View.VISIBLE);
                                itemTwo.setVisibility(View.GONE);
                                itemThree.setVisibility(View.GONE);
                                params.height = LayoutParams.MATCH_PARENT;
                                params.width = LayoutParams.MATCH_PARENT;
                                windowManager.addView(menuView, params);
                                startCountDown();
                                // closeText is the same menu button that bindCouponView keys its
                                // click handling on. Setting it to "关闭" puts the menu back on its
                                // first step every time it opens.
                                closeText.setText("关闭");
                            }
                            return false;
                        }
                        // Snaps to an edge after a drag: to screenWidth minus half the button
                        // width if x passed centerX, otherwise to 0, the right edge.
                        autoHideTimer.start();
                        if (params.x > centerX) {
                            params.x = screenWidth - touchButton.getMeasuredWidth() / 2;
                        } else {
                            params.x = 0;
                        }
                        try {
                            params.height = LayoutParams.WRAP_CONTENT;
                            params.width = LayoutParams.WRAP_CONTENT;
                            windowManager.updateViewLayout(floatView, params);
                        } catch (Exception e) {
                        }
                        break;
                }
                return false;
            }
        });

        // An empty click listener still makes the button clickable. Because onTouch returns false,
        // the button's own onTouchEvent then consumes ACTION_DOWN, so the MOVE and UP events of
        // the same gesture keep arriving here.
        touchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        alertText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFloatWindow();
                autoHideTimer.start();
            }
        });

        // Makes the menu's root clickable, so taps on the panel background are consumed by the
        // panel itself.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    private void requestLimitTips() {

        // TreeMap sorts the keys, so the JSON fields go out in the order ak, limitType, sessionid.
        Map<String, Object> map = new TreeMap<>();
        Gson gson = new Gson();
        map.put("ak", SoundPlayer.getAppKey());
        // Called before reading the session id, so the request carries the id as it stands after
        // getInstance made it.
        SoundPlayer.getInstance();
        map.put("sessionid", SoundPlayer.getSessionId());
        map.put("limitType", "fanli");
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), gson.toJson(map));
        new ApiClient().fetchLimitTips(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidScheduler.mainThread())
                .subscribe(new ConsumerCallback<String>() {
                    @Override
                    public void accept(String text) throws Exception {
                        AppLog.error(TAG, "请求成功 limit_tips =" + text);
                        JSONObject json = new JSONObject(text);
                        int r = json.getInt("r");
                        // Only r == 1 with code == 1 opens the no-show prompt. Every other answer,
                        // and any request error, removes all overlays.
                        if (r == 1) {
                            int code = json.getInt("code");
                            if (code == 1) {
                                autoHideTimer.cancel();
                                removeAllViews();
                                flowType = 3;
                                params.height = LayoutParams.MATCH_PARENT;
                                params.width = LayoutParams.MATCH_PARENT;
                                windowManager.addView(noShowView, params);
                            } else {
                                removeAllViews();
                            }
                        } else {
                            removeAllViews();
                        }
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        removeAllViews();
                    }
                });
    }

    private void bindCouponView(View menu, CouponModel model) {
        RoundRectImageView imageView = menu.findViewById(R.id.iv_goods_icon);
        Picasso.with(this).load(model.getFanli_data().getSpop_link()).into(imageView);
        TextView tvBuyGoods = menu.findViewById(R.id.tv_buy_goods);
        tvBuyGoods.setText("到手价:" + model.getFanli_data().getSpop_price());

        TextView tvOriginalPrice = menu.findViewById(R.id.tv_original_price);
        tvOriginalPrice.setText("原价:" + model.getFanli_data().getPrice());
        // setFlags replaces all paint flags with exactly strike-through plus anti-alias, so the
        // original price is drawn crossed out.
        tvOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG
                |Paint.ANTI_ALIAS_FLAG);

        TextView tvSparePrice = menu.findViewById(R.id.tv_spare_price);
        tvSparePrice.setText("总共省:" + model.getFanli_data().getCoupon_price());

        TextView tvPeopleSize = menu.findViewById(R.id.tv_people_size);
        tvPeopleSize.setText(model.getFanli_data().getGet_members());

        TextView tvGoodsInfo = menu.findViewById(R.id.tv_goods_info);
        tvGoodsInfo.setText(model.getFanli_data().getSpop_title());

        TextView comebackPrice = menu.findViewById(R.id.tv_comeback_pricr);
        comebackPrice.setText(model.getFanli_data().getFanli_price());

        ImageView wxIcon = menu.findViewById(R.id.iv_wx);
        Picasso.with(this).load(model.getFanli_data().getWx_link()).into(wxIcon);

        TextView tvWxNo = menu.findViewById(R.id.tv_wx_no);
        tvWxNo.setText("专属客服:" + model.getFanli_data().getWx_user());

        ImageView ivGoodsClose = menu.findViewById(R.id.iv_goods_close);
        ivGoodsClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFloatWindow();
            }
        });

        LinearLayout llButton = menu.findViewById(R.id.ll_button);
        llButton.setVisibility(View.VISIBLE);

        itemOne = menu.findViewById(R.id.ll_item_one);
        itemTwo = menu.findViewById(R.id.ll_item_two);
        itemThree = menu.findViewById(R.id.ll_item_three);

        final TextView closeBtn = menu.findViewById(R.id.tv_taobao_coupon_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's current text is its state. "关闭" collapses back to the floating
                // button, and "复制并添加" launches the other app and closes every overlay.
                if (closeBtn.getText().equals("关闭")) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    showFloatWindow();
                } else if (closeBtn.getText().equals("复制并添加")) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    try {
                        Intent intent = new Intent();
                        ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                        intent.setAction(Intent.ACTION_MAIN);//设置为主界面
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);//设置为桌面图标
                        // startActivity from a Service has no calling task, so NEW_TASK is
                        // required. If the target package is missing, the launch throws and is
                        // only logged, and the overlays are removed either way.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setComponent(componentName);
                        startActivity(intent);
                        removeAllViews();
                    } catch (Exception e) {
                        AppLog.error(TAG, "当前用户没有安装微信");
                    }
                    removeAllViews();
                } else if (closeBtn.getText().equals("复制并添加")) {
                    itemOne.setVisibility(View.GONE);
                    closeBtn.setText("复制并添加");
                    itemTwo.setVisibility(View.VISIBLE);
                    itemThree.setVisibility(View.GONE);
                }
            }
        });

        LinearLayout llToOne = menu.findViewById(R.id.tv_to_one);
        llToOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemOne.setVisibility(View.GONE);
                closeBtn.setText("复制并添加");
                itemTwo.setVisibility(View.VISIBLE);
                itemThree.setVisibility(View.GONE);
            }
        });

        LinearLayout llToTwo = menu.findViewById(R.id.tv_to_two);
        llToTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemOne.setVisibility(View.GONE);
                closeBtn.setText("复制并添加");
                itemTwo.setVisibility(View.GONE);
                itemThree.setVisibility(View.VISIBLE);
            }
        });

        TextView cashbackHintText = menu.findViewById(R.id.text3);
        cashbackHintText.setText("领券去购买,下单后返现");

        TextView tvToThree = menu.findViewById(R.id.tv_to_three);
        tvToThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.debug) {
                    Toast.makeText(FloatViewService.this, "点击了去领取", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Only one menu countdown exists at a time. After 12 s without a choice the menu collapses
     * back to the floating button.
     */
    private void startCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = TimerFactory.getInstance().createTimer(12 * 1000, 1000, new TimerFactory.CountdownCallback() {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                showFloatWindow();
            }
        });
        countDownTimer.start();
    }

    /**
     * Each later removal is tried only when the removal before it threw. removeView throws for a
     * view that is not attached, so the chain walks down floatView, menuView, halfView,
     * noShowView. The menu's countdown is cancelled only on that path.
     */
    private void removeAllViews() {
        Log.e(TAG, "removeView flowType=" + flowType);
        if (autoHideTimer != null) {
            autoHideTimer.cancel();
        }
        try {
            if (floatView != null) {
                windowManager.removeView(floatView);
            }
        } catch (Exception e) {
            try {
                if (menuView != null) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    windowManager.removeView(menuView);
                }
            } catch (Exception e2) {
                try {
                    if (halfView != null) {
                        windowManager.removeView(halfView);
                    }
                } catch (Exception e3) {
                    Log.e(TAG, "removeView Exception e2 = " + e3.getMessage());
                    try {
                        if (noShowView != null) {
                            windowManager.removeView(noShowView);
                        }
                    } catch (Exception e4) {
                        Log.e(TAG, "removeView Exception e2 = " + e4.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Kept in a field because SharedPreferences does not keep a strong reference to registered
     * listeners. A change to "currentActivity" closes every overlay and stops the service.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener
            prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            AppLog.info(TAG, "sp changed, key is " + key);
            if ("currentActivity".equals(key)) {
                removeAllViews();
                flowType = 4;
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Must follow the screen size assignment, because initParams derives the initial y from
        // screenHeight.
        initParams();
        AppLog.info(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // floatView is only set once a coupon has been shown, so a service that never displayed
        // anything skips the removal.
        if (floatView != null) {
            Log.e(TAG, "onDestroy");
            removeAllViews();
        }
        try {
            PreferenceHelper.getInstance().getPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy e =" + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PreferenceHelper.getInstance().getPrefs().registerOnSharedPreferenceChangeListener(prefsListener);
        try {
            // The intent can be null when the system restarts the service. That case, like any
            // failure while building the views, is caught and only logged.
            CouponModel model = (CouponModel) intent.getSerializableExtra("model");
            showCoupon(model);
        } catch (Exception e) {
            AppLog.error(TAG, "Exception =" + e.getMessage());
        }

        // Started only when a coupon view was built (without one the half view does not exist).
        // When it finishes, the overlay collapses to the half view.
        if (floatView != null) {
            autoHideTimer = new AutoHideTimer(4000, 1000);
            autoHideTimer.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Inner class so that onFinish can reach showHalfView. With 4000 ms and 1000 ms ticks it fires
     * once after 4 s, and the ticks do nothing.
     */
    public class AutoHideTimer extends CountDownTimer {

        public AutoHideTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            Log.e(TAG, "倒计时结束");
            showHalfView();
        }
    }

    private void requestCutdown() {

        // Sorted as ak, limitType, package_name, sessionid. The local name shadows the window
        // LayoutParams field inside this method.
        Map<String, Object> params = new TreeMap<>();
        Gson gson = new Gson();
        params.put("ak", SoundPlayer.getAppKey());
        SoundPlayer.getInstance();
        params.put("sessionid", SoundPlayer.getSessionId());
        params.put("limitType", "fanli");
        params.put("package_name", SoundPlayer.getAppContext().getPackageName());
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), gson.toJson(params));
        new ApiClient().fetchCutdown(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidScheduler.mainThread())
                .subscribe(new ConsumerCallback<String>() {
                    @Override
                    public void accept(String text) throws Exception {
                        AppLog.info("ShopHelperService", "cutdown=" + text);
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }
}
