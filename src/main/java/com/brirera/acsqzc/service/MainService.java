/*
 * Shows a floating coupon overlay chosen from the model passed in the start intent. onCreate
 * builds the overlay's window parameters and inflates one layout that holds every variant.
 * onStartCommand stores the model in windowModel and calls showWindow, which hides all children,
 * reveals one variant by matching the model's package name, starts a countdown, and attaches the
 * view only when AppConfig.debugMode is set. The view, window manager and timer are static so the
 * static hideWindow and startCountDown can reach them from timer callbacks and listeners; those
 * methods need onCreate to have run first. Clicks and taps lead to openCouponLink, which hides the
 * overlay and passes the coupon's links to ProductOpener.
 */
package com.brirera.acsqzc.service;

import util.AppConfig;
import util.AppLog;
import util.DeviceInfo;
import util.EventTracker;
import util.PackageNames;
import util.PreferenceHelper;
import util.ProductOpener;
import util.SoundPlayer;
import util.TimerFactory;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.activity.SeedingSettingActivity;
import com.brirera.acsqzc.model.AccessiblityModel;
import com.brirera.acsqzc.model.SeedingModel;
import com.brirera.acsqzc.model.ShowWindowModel;
import com.brirera.acsqzc.widget.RoundRectImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

/*优惠券悬浮窗服务*/
public class MainService extends Service implements View.OnClickListener {
    /**
     * Tag for every AppLog call in this class, including calls from the static methods.
     */
    public static String logTag = "MainService";
    /**
     * Inflated once in initWindow and reused for every coupon; hideWindow reaches it through this
     * static field.
     */
    public static View floatingView;
    public static WindowManager windowManager;
    public int displayState = -1;
    /**
     * The swipeable recommendation card; its touch listener scrolls this view's content to drag
     * it.
     */
    public LinearLayout relativeLayout;
    public LinearLayout couponLayout, spareLayout, tencentLayout,
            bibiLayout, mangguoLayout, aiqiyiLayout, youkuLayout, taobaoLayout;
    /**
     * Read from the "model" extra. openCouponLink reads its links and package name, so it must
     * still be set while the overlay can be clicked.
     */
    public AccessiblityModel windowModel;

    /**
     * touchDownX/Y hold the press position of the current gesture. layoutX/Y are the card's
     * position, captured when it is shown and used as the fixed offset on the axis not being
     * dragged.
     */
    public float touchDownX, touchDownY, layoutX, layoutY;

    /**
     * True for one second after an open is tracked, so repeated opens within that second send only
     * one tracking event.
     */
    public boolean clickPending = false;
    /**
     * A Handler built with no arguments uses the constructing thread's looper, which for a Service
     * is the main thread, so resetClickTask runs there.
     */
    public Handler handler = new Handler();

    /**
     * Holds at most one countdown. startCountDown cancels the previous timer before replacing it,
     * and hideWindow clears it.
     */
    public static CountDownTimer countDownTimer;
    public WindowManager.LayoutParams layoutParams;

    /**
     * Posted one second after each tracked open so the next open can be tracked again.
     */
    public Runnable resetClickTask = new Runnable() {
        @Override
        public void run() {
            clickPending = false;
        }
    };

    /**
     * Sets the overlay's window parameters and inflates the overlay. It is called from onCreate so
     * the static view and window manager exist before any show or hide call.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initWindow(){
        //创建WindowManager.LayoutParams对象
        layoutParams = new WindowManager.LayoutParams();

        //获取WINDOW_SERVICE，到WindowManager对象
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        //android系统不低于O，type应该为TYPE_APPLICATION_OVERLAY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older versions use
            // TYPE_PHONE.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        //设置layoutParams参数
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input goes to the app underneath while touches on the overlay
        // still reach it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.windowAnimations = android.R.style.Animation_Translucent;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        // Top-left gravity with zero offsets and full width pins the overlay to the top edge. Its
        // height follows only the visible variant, because the other children are GONE.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //指定自定义layout文件
        floatingView = LayoutInflater.from(getApplication()).inflate(R.layout.floating_seeding_window, null);
        //测量floatingView大小
        floatingView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

    }

    /**
     * Truncates density times dp: at density 1.5, 15 dp gives 22.5, returned as 22.
     */
    public static int dpToPx(Context context, int dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.log(logTag, "MainService Created");
        // Must run before any start command, because showWindow and hideWindow dereference
        // floatingView and windowManager.
        initWindow();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops later hide callbacks after the service ends. The view may already have
        // been detached by hideWindow, in which case removeView throws; the catch still lets
        // super.onDestroy run.
        try {
            if (countDownTimer != null) {
                AppLog.info(logTag, "timer is not null");
                countDownTimer.cancel();
                countDownTimer = null;
            }
            if (floatingView != null) {
                windowManager.removeView(floatingView);
            }
        } catch (Exception e) {
            AppLog.log(logTag, "e=" + e.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A missing extra gives null, and showWindow then returns early. A null intent throws
            // here and is logged by the catch.
            windowModel = (AccessiblityModel) intent.getSerializableExtra("model");
            showWindow(this);
        } catch (Exception e) {
            AppLog.info(logTag, "Exception =" + e.getMessage());
        }

        // The base implementation's return value decides whether the system restarts the service
        // after killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        //打开优惠券链接
        if (v.getId() == R.id.treasure_box||v.getId() == R.id.relativeLayout) {
            try {
                openCouponLink();
            } catch (Exception e) {
                AppLog.warn(logTag, e.getMessage());
            }
        } else if (v.getId() == R.id.iv_close||v.getId() == R.id.myLinearLayout) {

            // Closing the plain coupon card, from its close icon or its body, records the close
            // event before hiding.
            EventTracker.getInstance().onEvent(this, "close_coupon_window");
            //关闭浮窗
            hideWindow();
        } else if (v.getId() == R.id.red_package) {
            //关闭浮窗
            hideWindow();
            // Opens an activity in another package by its flattened component name; starting an
            // activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
            intent = new Intent();
            ComponentName cn = ComponentName.unflattenFromString("com.pgyer.expeditetool/com.pgyer.expeditetool.activity.ClientActivity");
            intent.setComponent(cn);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (v.getId() == R.id.iv_close || v.getId() == R.id.iv_smill_close) {

            // The close icon of the swipe card also records the close event.
            EventTracker.getInstance().onEvent(this, "close_coupon_window");
            hideWindow();
        } else if (v.getId() == R.id.iv_setting) {
            EventTracker.getInstance().onEvent(this, "to_setting");
            // NEW_TASK is needed here too, because the settings activity is started from a
            // service.
            intent = new Intent(MainService.this, SeedingSettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

    }

    /**
     * Cancels any countdown, sets the view GONE, and detaches it only if it is attached. Calling
     * it again therefore only logs and hides again.
     */
    public static void hideWindow() {
        if (countDownTimer != null) {
            AppLog.info(logTag, "timer is not null");
            countDownTimer.cancel();
            countDownTimer = null;
        } else {
            AppLog.info(logTag, "timer is null");
        }
        floatingView.setVisibility(View.GONE);
        // A tap on the card hides the window before opening the link hides it again.
        if (floatingView.getParent() != null) windowManager.removeView(floatingView);
    }




    /**
     * Does nothing when no model was delivered.
     */
    public void showWindow(Context context) {

        if(windowModel == null){
            return;
        }

        floatingView.setVisibility(View.VISIBLE);
        // Only this coupon's part shows; parts shown for an earlier coupon are hidden again.
        for (int i = 0; i < ((ViewGroup) floatingView).getChildCount(); i++) {
            ((ViewGroup) floatingView).getChildAt(i).setVisibility(View.GONE);
        }
        AppLog.warn(logTag, "开始显示弹框=" + windowModel.toString());

        //普通优惠券弹窗自行启动倒计时
        boolean bigWindow = true;
        //大弹窗
        if (windowModel.getData().getPackageName().equals(PackageNames.getInstance().aiqiyiPackage)) {
            showAiqiyiWindow(windowModel);

        } else if (windowModel.getData().getPackageName().equals(PackageNames.getInstance().tencentPackage)) {
            showTencentWindow(windowModel);

        } else if (windowModel.getData().getPackageName().equals(PackageNames.getInstance().youkuPackage)) {
            showYoukuWindow(windowModel);

        } else if (windowModel.getData().getPackageName().equals(PackageNames.getInstance().mangguoPackage)) {
            showMangguoWindow(windowModel);

        } else if (windowModel.getData().getPackageName().equals(PackageNames.getInstance().bibiPackage)) {
            showBibiWindow(windowModel);

        } else if (windowModel.getData().getPackageName().equals(PackageNames.getInstance().taobaoPackage)) {
            // The last two package fields share showTaobaoWindow; only the event name recorded
            // here, and again on click, differs.
            showTaobaoWindow(windowModel);
            EventTracker.getInstance().onEvent(this, "show_tb_coupon");
        } else if (windowModel.getData().getPackageName().equals(PackageNames.getInstance().jdPackage)) {
            showTaobaoWindow(windowModel);
            EventTracker.getInstance().onEvent(this, "show_jd_coupon");
        } else {
            // Any other package, including the meal packages tested later, falls back to the plain
            // or swipe coupon card.
            bigWindow = false;
            showCouponWindow(context, windowModel);

        }
        // The big windows do not start a timer themselves, so they get 10 seconds here.
        // showCouponWindow picked 8 or 10 seconds itself, so every branch leaves a timer running.
        if (bigWindow) {
            startCountDown(10000);
        }
        // The view is attached, and a sound played when play_audio is 1, only when
        // AppConfig.debugMode is true. Otherwise the chosen variant is prepared but not added to
        // the window manager.
        if (AppConfig.debugMode) {
            windowManager.addView(floatingView, layoutParams);
            AppLog.info("zhangsan-->", "显示");
            if (windowModel.getData().getPlay_audio() == 1) {
                SoundPlayer.play(context);
            }
        }

    }

    /**
     * When checkShowWindow returns false (the first check for this package and screen key), the
     * plain price card is shown. On later checks, pic_type "1" gives the same plain card and any
     * other value gives the swipeable card with an image and remaining-time text.
     */
    private void showCouponWindow(Context context, AccessiblityModel model) {
        if (!checkShowWindow(model.getData().getPackageName())) {
            couponLayout = floatingView.findViewById(R.id.myLinearLayout);
            couponLayout.setVisibility(View.VISIBLE);
            TextView couponPriceText = floatingView.findViewById(R.id.coupon_price);
            TextView couponTitleText = floatingView.findViewById(R.id.textview);
            ImageView closeIcon = floatingView.findViewById(R.id.iv_close);
            couponTitleText.setText(model.getData().getSpop_coupon_title());
            closeIcon.setOnClickListener(this);
            couponPriceText.setText("¥ " + model.getData().getSpop_coupon_price());
            // The empty click listener makes the layout clickable, so it keeps getting the gesture
            // even though the touch listener returns false.
            couponLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Every touch event delivered here, starting with the press, calls openCouponLink;
            // clickPending debounces only the tracking event, not the open.
            couponLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    openCouponLink();
                    return false;
                }
            });
        } else {
            // Putting the literal first makes the comparison tolerate a null pic_type, which then
            // takes the swipe-card branch.
            if ("1".equals(model.getData().getPic_type())) {
                TextView couponTitleText;
                couponLayout = floatingView.findViewById(R.id.myLinearLayout);
                TextView couponPriceText = floatingView.findViewById(R.id.coupon_price);
                couponTitleText = floatingView.findViewById(R.id.textview);
                couponLayout.setVisibility(View.VISIBLE);
                ImageView closeIcon = floatingView.findViewById(R.id.iv_close);
                closeIcon.setOnClickListener(this);
                couponTitleText.setText(model.getData().getSpop_coupon_title());
                couponPriceText.setText("¥ " + model.getData().getSpop_coupon_price());
                couponLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                couponLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        openCouponLink();
                        return false;
                    }
                });

            } else {
                // Swipe card: it can be dragged right or up, a far enough release dismisses it,
                // and a short press counts as a tap that opens the link.
                RoundRectImageView recommendIcon;
                TextView titleText;
                ImageView settingIcon;
                TextView contentInfoText;
                recommendIcon = floatingView.findViewById(R.id.iv_recommend_icon);
                contentInfoText = floatingView.findViewById(R.id.content_info);
                titleText = floatingView.findViewById(R.id.content);
                relativeLayout = floatingView.findViewById(R.id.relativeLayout);
                settingIcon = floatingView.findViewById(R.id.iv_setting);
                ImageView closeIcon = floatingView.findViewById(R.id.iv_smill_close);
                closeIcon.setOnClickListener(this);
                settingIcon.setOnClickListener(this);
                relativeLayout.setVisibility(View.VISIBLE);
                // Captured once here. These offsets keep the card on its original position along
                // the axis not being dragged.
                layoutX = relativeLayout.getX();
                layoutY = relativeLayout.getY();
                relativeLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Any touch stops the auto-hide countdown; ACTION_UP below restarts a
                        // shorter one.
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                touchDownX = event.getX();
                                touchDownY = event.getY();
                                break;
                            // The move counts as horizontal when |dx| > |dy|. scrollTo with a
                            // negative x shifts the content right by dx. An upward dy is negative,
                            // so negating it gives a positive y scroll that moves the content up.
                            // Returning false ignores leftward and downward drags.
                            case MotionEvent.ACTION_MOVE:
                                //横向运动
                                if (Math.abs(event.getX() - touchDownX) > Math.abs(event.getY() - touchDownY)) {
                                    //阻止向左运动
                                    if (event.getX() - touchDownX < 0) {
                                        return false;
                                    }
                                    relativeLayout.scrollTo(-(int) (event.getX() - touchDownX), -(int) layoutY);
                                } else {
                                    //阻止向下运动
                                    if (event.getY() - touchDownY > 0) {
                                        return false;
                                    }
                                    relativeLayout.scrollTo(-(int) layoutX, -(int) (event.getY() - touchDownY));
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // Restarts a 4-second hide timer first; the dismiss and tap paths
                                // below cancel it again through hideWindow.
                                startCountDown(4000);
                                // Example: pressing at y=500 and releasing at y=380 is an upward
                                // move of 120 pixels, over 100, so the card is scrolled off and
                                // the overlay closed.
                                if (touchDownY - event.getY() > 100) {
                                    relativeLayout.scrollTo(-(int) layoutX, 300);
                                    EventTracker.getInstance().onEvent(MainService.this, "close_coupon_window");
                                    hideWindow();
                                } else if (event.getX() - touchDownX > PreferenceHelper.getInstance().getInt("screenWidth") / 3) {
                                    relativeLayout.scrollTo(PreferenceHelper.getInstance().getInt("screenWidth"), (int) layoutY);
                                    EventTracker.getInstance().onEvent(MainService.this, "close_coupon_window");
                                    hideWindow();
                                } else {
                                    // Otherwise the card snaps back. A release within 100 pixels
                                    // on both axes, such as dx 30 and dy 20, counts as a tap.
                                    relativeLayout.scrollTo(0, 0);

                                    //点击事件
                                    if (Math.abs(touchDownY - event.getY()) < 100 && Math.abs(touchDownX - event.getX()) < 100) {
                                        AppLog.log(logTag, "点击了");
                                        if (floatingView == null) {
                                            return false;
                                        } else {
                                            if (countDownTimer != null) {
                                                countDownTimer.cancel();
                                                countDownTimer = null;
                                            }
                                            hideWindow();
                                            openCouponLink();
                                        }
                                    }
                                    return false;
                                }
                                break;

                        }

                        // Returning true on the press claims the gesture, so moves and the release
                        // keep reaching this listener.
                        return true;
                    }
                });

                // The image loads only when a URL is present; Picasso fills the view
                // asynchronously.
                if (!TextUtils.isEmpty(model.getData().getSpop_pic())) {
                    Picasso.with(context)
                            .load(model.getData().getSpop_pic())
                            .into(recommendIcon);
                }

                titleText.setText(model.getData().getSpop_title());
                String contentInfo = "";
                // For the three meal package fields, time_remaining is divided by 3600 and shown
                // as hours plus one: "7200" gives 3, and "0" gives 1. A non-numeric value throws,
                // and onStartCommand's catch logs it. Other packages show time_remaining as a
                // remaining count.
                if (model.getData().getPackageName().equals(PackageNames.getInstance().mealPackage1) ||
                        model.getData().getPackageName().equals(PackageNames.getInstance().mealPackage2) ||
                        model.getData().getPackageName().equals(PackageNames.getInstance().mealPackage3)) {
                    contentInfo = "活动剩余：" + "0天" + (Integer.parseInt(model.getData().getTime_remaining()) / 3600 + 1) + "小时";
                } else {
                    contentInfo = "今日剩余：" + model.getData().getTime_remaining() + "个，点餐立减";
                }
                contentInfoText.setText(contentInfo);

                // The swipe card gets 8 seconds and returns, so the 10-second default below is
                // skipped.
                startCountDown(8000);
                return;
            }

        }
        // Both plain-card paths end here with a 10-second timer.
        startCountDown(10000);
    }

    /**
     * Cancels any running countdown and starts a new one of the given length from TimerFactory,
     * whose callbacks hide the window.
     */
    public static void startCountDown(int timeInMillis) {
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = TimerFactory.getInstance().createTimer(timeInMillis, 100, new TimerFactory.CountdownCallback() {
            @Override
            public void onTick(long millisUntilFinished) {
                AppLog.info(logTag, "开始倒计时");
                // Outside debug mode every tick hides the window, so only in debug mode does the
                // overlay last until onFinish.
                if (!AppConfig.debugMode) {
                    hideWindow();
                }
            }

            @Override
            public void onFinish() {
                AppLog.info(logTag, "结束了");
                hideWindow();
            }
        });
        countDownTimer.start();
    }


    /**
     * The close icon hides the overlay. The image opens the coupon link after recording a click
     * event chosen by the model's package name.
     */
    private void showTaobaoWindow(AccessiblityModel model) {
        floatingView.findViewById(R.id.taobao_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWindow();
            }
        });
        taobaoLayout = floatingView.findViewById(R.id.video_taobao_man);
        ImageView taobao_main_box = floatingView.findViewById(R.id.taobao_main_box);
        taobao_main_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.getData().getPackageName().equals(PackageNames.getInstance().taobaoPackage)) {
                    EventTracker.getInstance().onEvent(MainService.this, "click_taobao_coupon");

                } else {
                    EventTracker.getInstance().onEvent(MainService.this, "click_jd_coupon");
                }
                openCouponLink();
            }
        });

        // The image itself is the clickable coupon, filled asynchronously from spop_pic.
        Picasso.with(this)
                .load(model.getData().getSpop_pic())
                .into(taobao_main_box);

        taobaoLayout.setVisibility(View.VISIBLE);


    }

    /**
     * Each of the big-window methods wires a close control to hideWindow and the layout to
     * openCouponLink, then fills text from the model, showing time_remaining as days inside an
     * HTML font tag.
     */
    private void showAiqiyiWindow(AccessiblityModel model) {
        floatingView.findViewById(R.id.aiqiyi_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWindow();
            }
        });
        aiqiyiLayout = floatingView.findViewById(R.id.video_aiqiyi);
        aiqiyiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCouponLink();
            }
        });

        aiqiyiLayout.setVisibility(View.VISIBLE);
        TextView aiqiyi_monery = floatingView.findViewById(R.id.aiqiyi_monery);
        aiqiyi_monery.setText("¥" + model.getData().getSpop_coupon_price());
        TextView aiqiyi_all_monery = floatingView.findViewById(R.id.aiqiyi_all_monery);
        aiqiyi_all_monery.setText(model.getData().getOriginal_price());
        // Draws the original price struck through, next to the coupon price above it.
        aiqiyi_all_monery.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        TextView aiqiyi_surplus_time = floatingView.findViewById(R.id.aiqiyi_surplus_time);
        // Html.fromHtml turns the font tag into a colored span, so only the day count is colored
        // between the fixed words.
        aiqiyi_surplus_time.setText(Html.fromHtml("活动有效期：" + "剩余" +
                "<" + "font color=#E84033" + ">" + model.getData().getTime_remaining() + "</font>" + "天"));
    }

    private void showTencentWindow(AccessiblityModel model) {
        tencentLayout = floatingView.findViewById(R.id.video_tencent);
        tencentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCouponLink();
            }
        });
        tencentLayout.setVisibility(View.VISIBLE);

        floatingView.findViewById(R.id.tencent_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWindow();
            }
        });
        TextView tencent_monery = floatingView.findViewById(R.id.tencent_monery);
        TextView tencent_surplus_time = floatingView.findViewById(R.id.tencent_surplus_time);
        // The price is shown exactly as given, with no currency sign added here.
        tencent_monery.setText(model.getData().getSpop_coupon_price());
        String coloredDays = "<" + "font color=#AA75C7" + ">" + model.getData().getTime_remaining() + "</font>";
        // The br tag moves the validity label onto a second line below the colored day count.
        tencent_surplus_time.setText(Html.fromHtml("剩余" + coloredDays + "天" + "<br>" + "活动有效期"));


    }

    private void showYoukuWindow(AccessiblityModel model) {
        floatingView.findViewById(R.id.youku_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWindow();
            }
        });
        youkuLayout = floatingView.findViewById(R.id.video_youku);
        youkuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCouponLink();
            }
        });

        youkuLayout.setVisibility(View.VISIBLE);
        TextView youku_surplus_time = floatingView.findViewById(R.id.youku_surplus_time);
        youku_surplus_time.setText(Html.fromHtml("活动有效期：" + "剩余" +
                "<" + "font color=#A94E26" + ">" + model.getData().getTime_remaining() + "</font>" + "天"));

        TextView youku_surplus_miaoshu = floatingView.findViewById(R.id.youku_surplus_miaoshu);
        // The discount value is inserted as given, after a line break.
        youku_surplus_miaoshu.setText("上天猫" + "\n" + "优酷会员享" + model.getData().getDiscount() + "折");
    }

    private void showBibiWindow(AccessiblityModel model) {
        bibiLayout = floatingView.findViewById(R.id.video_bibi);
        bibiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCouponLink();
            }
        });
        bibiLayout.setVisibility(View.VISIBLE);
        floatingView.findViewById(R.id.bibi_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWindow();
            }
        });
        TextView bibi_surplus_time = floatingView.findViewById(R.id.bibi_surplus_time);
        bibi_surplus_time.setText(Html.fromHtml("活动有效期：" + "剩余" +
                "<" + "font color=#FF65AA" + ">" + model.getData().getTime_remaining() + "</font>" + "天"));
    }

    private void showMangguoWindow(AccessiblityModel model) {
        mangguoLayout = floatingView.findViewById(R.id.video_mangguo);
        mangguoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCouponLink();
            }
        });
        mangguoLayout.setVisibility(View.VISIBLE);
        floatingView.findViewById(R.id.mangguo_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWindow();
            }
        });
        TextView mangguo_surplus_time = floatingView.findViewById(R.id.mangguo_surplus_time);
        mangguo_surplus_time.setText(Html.fromHtml("活动有效期：" + "剩余" +
                "<" + "font color=#FD3B0C" + ">" + model.getData().getTime_remaining() + "</font>" + "天"));
    }


    /**
     * Returns whether the package's stored screen key already matches DeviceInfo's current key.
     * Missing or empty JSON starts from a new ShowWindowModel. On a mismatch, the current key is
     * saved as JSON under the package name and false is returned, so the first check for a package
     * and screen key is false and repeats are true.
     */
    public static boolean checkShowWindow(String appName) {
        String storedJson = PreferenceHelper.getInstance().getString(appName);
        Gson gson = new Gson();
        ShowWindowModel showWindowModel;
        if (TextUtils.isEmpty(storedJson) || storedJson == null) {
            showWindowModel = new ShowWindowModel();
        } else {
            showWindowModel = gson.fromJson(storedJson, new TypeToken<ShowWindowModel>() {
            }.getType());
        }
        showWindowModel.setAppName(appName);
        String screenKey = DeviceInfo.getInstance().getScreenKey();
        if (!showWindowModel.getShowBigWindowData().equals(screenKey)) {
            showWindowModel.setShowBigWindowData(screenKey);
            String modelString = gson.toJson(showWindowModel);
            PreferenceHelper.getInstance().putString(appName, modelString);
            return false;
        }
        return true;
    }


    /**
     * Opens the coupon through ProductOpener using the model's link, deeplink and package name.
     * Both links must be non-empty; otherwise it only logs and leaves the overlay as it is.
     */
    private void openCouponLink() {
        AppLog.log(logTag, "开始点击");
        if (windowModel == null ||
                TextUtils.isEmpty(windowModel.getData().getSpop_link()) ||
                TextUtils.isEmpty(windowModel.getData().getSpop_deeplink())) {
            AppLog.log(logTag, "mModel is null");
            return;
        }

        // Hides before opening. The parent check in hideWindow covers callers that have already
        // hidden the overlay.
        MainService.this.hideWindow();

        // Tracking is debounced for one second, but the open below runs on every call that passes
        // the checks above.
        if (!clickPending) {
            clickPending = true;
            handler.postDelayed(resetClickTask, 1000);
            EventTracker.getInstance().trackWithPackage("click_coupon_notif",
                    windowModel.getData().getPackageName());
        }

        // The model's fields are copied into a ProductsBean, the type ProductOpener.open takes.
        SeedingModel.ProductsBean product = new SeedingModel.ProductsBean();
        product.setLink(windowModel.getData().getSpop_link());
        product.setDeeplink(windowModel.getData().getSpop_deeplink());
        product.setApp(windowModel.getData().getPackageName());
        ProductOpener.getInstance().open(MainService.this, product);


    }
}
