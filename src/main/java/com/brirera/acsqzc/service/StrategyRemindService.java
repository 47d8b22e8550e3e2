/*
 * Shows a full-width "每日种草攻略" reminder card as an overlay on every start command and lets the user
 * swipe it away or tap it. onCreate only builds the window params; each onStartCommand closes any
 * card still shown, inflates a new one, reads the "data", "title" and "method" extras, installs
 * the touch handler, adds the window and fills in the text. A 15-second timer closes an untouched
 * card. Any touch cancels that timer, and lifting or cancelling the gesture restarts it at 4
 * seconds. A tap opens AczkWebViewActivity with the stored link. A swipe up or right closes the
 * card. The view, layout and window manager are static and shared.
 */
package com.brirera.acsqzc.service;

import util.AppLog;
import util.PreferenceHelper;
import util.TimerFactory;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.activity.AczkWebViewActivity;

public class StrategyRemindService extends Service {
    /**
     * Static, so the timer callback and dismiss always act on whichever card was inflated last.
     */
    public static WindowManager windowManager;
    public static View remindView;
    public static WindowManager.LayoutParams layoutParams;
    public static String logTag = "StrategyRemindService";
    public static RelativeLayout rootLayout;
    /**
     * Holds at most one pending auto-close; each start overwrites it and each cancel nulls it.
     */
    public CountDownTimer dismissTimer;
    /**
     * Touch-down point, relative to the card, used as the origin for every move and up event.
     */
    public float downX;
    public float downY;
    /**
     * Card position taken at inflation, used as the fixed coordinate on the axis not being
     * dragged.
     */
    public float viewX;
    public float viewY;
    /**
     * Link for the tap action; stays null when the intent has no "method" extra.
     */
    public String url;

    public StrategyRemindService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.log(logTag, "StrategyRemindService Created");
        //设置窗口参数
        initLayoutParams();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A card still showing from an earlier start is closed before the new one.
        if (remindView != null && remindView.getParent() != null) dismiss();
        //加载布局
        LayoutInflater inflater = LayoutInflater.from(getApplication());
        // Inflated fresh on each start. Closing the old card first also cancels its timer, since
        // that timer's onFinish removes whatever remindView holds and would otherwise remove this
        // new card.
        remindView = inflater.inflate(R.layout.service_seeding_strategy_remind, null);
        //测量宽高
        remindView.measure(0, 0);
        //获取rootLayout并赋值给全局变量，为滑动事件使用。
        rootLayout = remindView.findViewById(R.id.rl_relativelayout);
        //在onTouch中设置rootLayout要保持原来的位置，因此赋值给全局变量
        viewX = rootLayout.getX();
        viewY = rootLayout.getY();
        // Default text, kept only when reading the intent throws.
        String content = "每日种草攻略";
        String title = "每日种草攻略";
        //接收传过来的值
        try {
            // A null intent throws here, so url gets the fallback link and content and title keep
            // their defaults. Missing extras give null values without any exception.
            String data = intent.getStringExtra("data");
            url = intent.getStringExtra("method");
            //取得传入的内容和链接
            content = data;
            title = intent.getStringExtra("title");
        } catch (Exception ex) {
            //读取失败时使用默认链接
            url = "http://promo.example/weixin/tb/pd/sn/2846/3";

        }
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                //触摸时，停止计时
                if (dismissTimer != null) {
                    dismissTimer.cancel();
                    dismissTimer = null;
                }
                switch (motionEvent.getAction()) {
                    //按下事件
                    case MotionEvent.ACTION_DOWN:
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        break;
                    //移动事件
                    case MotionEvent.ACTION_MOVE:
                        //只跟随主要方向：向右或向上拖动
                        if (Math.abs(motionEvent.getX() - downX) > Math.abs(motionEvent.getY() - downY)) {
                            // Only the dominant axis is followed; a leftward horizontal drag is
                            // not consumed and the card does not move.
                            if (motionEvent.getX() - downX < 0) {
                                return false;
                            }
                            // Negative scroll moves content right: down at x=50, move to x=250
                            // gives scrollTo(-200, -viewY), shifting the card 200px right.
                            rootLayout.scrollTo(-(int) (motionEvent.getX()-downX), -(int) viewY);
                        } else {
                            // Downward drags are ignored. Down at y=200, move to y=120 gives
                            // dy=-80, so scrollTo(-viewX, 80) lifts the card 80px.
                            if (motionEvent.getY() - downY > 0) {
                                return false;
                            }
                            rootLayout.scrollTo(-(int) (viewX), -(int) (motionEvent.getY()-downY));
                        }


                        break;
                    //手势被系统取消时，重新开始计时
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture never reaches ACTION_UP, so the auto-close timer is
                        // restarted here too.
                        startTimer(4000);
                        break;
                    //手指抬起事件
                    case MotionEvent.ACTION_UP:
                        // Restarted before choosing the outcome; a swipe-away or tap then cancels
                        // it through dismiss. A drag that reaches neither threshold snaps back and
                        // closes after 4 seconds.
                        startTimer(4000);
                        //上滑够距离
                        if (downY - motionEvent.getY() > 100) {
                            // More than 100px of upward travel scrolls the card out of sight and
                            // closes it.
                            rootLayout.scrollTo(-(int) viewX , 300);
                            dismiss();
                        }
                        //右滑够距离
                        else if (motionEvent.getX() - downX > PreferenceHelper.getInstance().getInt("screenWidth") / 3) {
                            // The threshold is a third of the stored "screenWidth" preference: a
                            // width of 1080 needs more than 360px of rightward travel.
                            rootLayout.scrollTo((int) (PreferenceHelper.getInstance().getInt("screenWidth")), (int) (viewY));
                            dismiss();
                        } else {
                            //弹回原位
                            rootLayout.scrollTo(0, 0);
                            //移动距离小于100视为点击
                            if (Math.abs(downY - motionEvent.getY()) < 100 && Math.abs(downX - motionEvent.getX()) < 100) {
                                //点击跳转，默认隐藏,清除计时
                                if (dismissTimer != null) {
                                    // A tap closes the card itself, so the 4-second timer started
                                    // above is not needed.
                                    dismissTimer.cancel();
                                    dismissTimer = null;
                                }
                                //没有链接时直接关闭
                                if (url == null) {
                                    dismiss();
                                    AppLog.warn("StrategyRemindService", "链接是空的");
                                    return false;
                                }
                                //跳转到webview的activity
                                Intent data = new Intent(StrategyRemindService.this, AczkWebViewActivity.class);
                                // NEW_TASK is needed because the activity is started from a
                                // Service context.
                                data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                data.putExtra("url", url);
                                // The page title is fixed and does not use the "title" extra.
                                data.putExtra("title", "每日种草攻略");
                                startActivity(data);
                                dismiss();
                            }
                            // Returning false for the up event means the view does not consume it.
                            return false;
                        }
                        break;
                }
                // Down, move and swipe-away events that reach here are reported as consumed.
                return true;
            }
        });
        //添加浮窗并设置内容
        windowManager.addView(remindView, layoutParams);
        // Runs after the window is added and starts the 15-second auto-close.
        bindContent(content,title);
        return super.onStartCommand(intent, flags, startId);
    }

    private void startTimer(int time) {
        // Replaces dismissTimer with a new timer built from the given time and a 1000 interval;
        // only onFinish acts, by clearing the field and removing the current card.
        dismissTimer = TimerFactory.getInstance().createTimer(time, 1000, new TimerFactory.CountdownCallback() {
            @Override
            public void onTick(long l) {
                AppLog.info(logTag, "开始倒计时");
            }

            @Override
            public void onFinish() {
                AppLog.info(logTag, "结束了");
                //定时器销毁
                if (dismissTimer != null) {
                    AppLog.info(logTag, "timer is not null");
                    dismissTimer.cancel();
                    dismissTimer = null;
                } else {
                    AppLog.info(logTag, "timer is null");
                }
                AppLog.info(logTag, "isShowing is  true");
                windowManager.removeView(remindView);
            }
        });
        dismissTimer.start();
    }

    /**
     * Fills the title and content views of the card that was just inflated; null text from missing
     * extras is passed straight to setText.
     */
    private void bindContent(String content,String title) {
        TextView tvTitle = remindView.findViewById(R.id.title);
        TextView tvContent = remindView.findViewById(R.id.tv_content);
        tvTitle.setText(title);
        tvContent.setText(content);
        //开启定时任务
        startTimer(15000);
    }

    /**
     * Cancels any pending timer, hides the card and detaches its window; the card must still be
     * attached, since removeView on a detached view throws.
     */
    public void dismiss() {
        if (dismissTimer != null) {
            AppLog.info(logTag, "timer is not null");
            dismissTimer.cancel();
            dismissTimer = null;
        } else {
            AppLog.info(logTag, "timer is null");
        }
        remindView.setVisibility(View.GONE);
        windowManager.removeView(remindView);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initLayoutParams() {
        try {
            // Static params shared by every card; onStartCommand relies on windowManager being set
            // here.
            layoutParams = new WindowManager.LayoutParams();
            //获取应用Context
            Application application = getApplication();
            //设置WindowManager
            windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
            //设置类型
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
            // Unlike a wrap-width overlay, the card spans the screen width, and its height follows
            // the content.
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } catch (Exception ex) {

        }
    }

    @Override
    public void onDestroy() {
        // The card may already be detached by a swipe, tap or timer; the catch logs the exception
        // removeView then throws, so super.onDestroy still runs.
        try {
            //定时器销毁
            if (dismissTimer != null) {
                AppLog.info(logTag, "timer is not null");
                dismissTimer.cancel();
                dismissTimer = null;
            }
            if (remindView != null) {
                //移除浮窗
                windowManager.removeView(remindView);
            }
        } catch (Exception ex) {
            AppLog.log(logTag, "e=" + ex.getMessage());
        }
        super.onDestroy();
    }
}
