/*
 * Shows a transparent overlay card that closes after a countdown or on an upward or rightward
 * swipe, and opens the main screen when the card is tapped. One shared timer, autoCloseTimer, is
 * started for 10 seconds on create. Every touch on the card cancels it, and each release starts a
 * 4-second one. closeActivity and the timer's finish both clear the timer and finish the activity,
 * and a tap on the outer container does the same.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.AppLog;
import util.PreferenceHelper;
import util.TimerFactory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;

import com.brirera.acsqzc.R;
import com.jaeger.library.StatusBarUtil;

/*
 * 透明提示页：倒计时结束或滑动后关闭，点击打开主页
 * */
public class HomeTransparentActivity extends BaseActivity2 {

    public static final String TAG = "HomeTransparentActivity";

    /**
     * startX and startY are in the card's own coordinates. viewX and viewY are read in onCreate,
     * before the first layout pass.
     */
    public float startX, startY, viewX, viewY;//开始的触摸事件值,组件初始X和Y

    public RelativeLayout swipeLayout;
    /**
     * Null whenever no countdown is pending. Every path that stops the timer also nulls it, so
     * later checks skip the cancel.
     */
    public CountDownTimer autoCloseTimer;//定时器

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.argb(0, 0, 0, 0));//状态栏透明
        setContentView(R.layout.activity_seeding_home_transparent);
        Log.e(TAG, "跳进来了");
        findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoCloseTimer != null) {
                    autoCloseTimer.cancel();
                    autoCloseTimer = null;
                }
                finish();
            }
        });

        TextView title = findViewById(R.id.title);
        TextView tv_content = findViewById(R.id.tv_content);

        //10秒自动关闭
        startCountdown(10000);

        swipeLayout = findViewById(R.id.rl_relativelayout);
        //获取组件初始XY值
        viewX = swipeLayout.getX();
        viewY = swipeLayout.getY();

        swipeLayout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                //取消定时器
                if (autoCloseTimer != null) {
                    autoCloseTimer.cancel();
                    autoCloseTimer = null;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();//获取触摸位置的X坐标
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        //4秒后自动关闭
                        startCountdown(4000);

                        //上滑关闭
                        if (startY - event.getY() > 100) {
                            swipeLayout.scrollTo(-(int) viewX, 300);
                            closeActivity();
                        }
                        //右滑关闭
                        else if ((event.getX() - startX) > PreferenceHelper.getInstance().getInt("screenWidth") / 3) {
                            swipeLayout.scrollTo(PreferenceHelper.getInstance().getInt("screenWidth"), (int) viewY);
                            closeActivity();

                        } else {//复原位置，点击时打开主页
                            swipeLayout.scrollTo(0, 0);

                            // A move under 100 px on both axes counts as a tap. This branch
                            // returns false whether or not the release was a tap.
                            if (Math.abs(startY - event.getY()) < 100 && Math.abs(startX - event.getX()) < 100) {
                                if (autoCloseTimer != null) {
                                    autoCloseTimer.cancel();
                                    autoCloseTimer = null;
                                }

                                Intent intent = new Intent(HomeTransparentActivity.this, SeedingMainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                closeActivity();
                            }
                            return false;

                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The dominant axis decides the drag. scrollTo sets the content offset, so
                        // a negative x shifts the card right: a 50 px right drag gives
                        // scrollTo(-50, -viewY). Leftward and downward drags return false and
                        // leave the card where it is.
                        if (Math.abs(event.getX() - startX) > Math.abs(event.getY() - startY)) { //横向拉动
                            if (event.getX() - startX < 0) {
                                return false;
                            }
                            swipeLayout.scrollTo(-(int) (event.getX() - startX), -(int) viewY);
                        } else {//纵向
                            if (event.getY() - startY > 0) {
                                return false;
                            }
                            // An upward drag makes the y delta negative, so its negation scrolls
                            // the content up: a 40 px upward drag gives a y offset of 40.
                            swipeLayout.scrollTo(-(int) viewX, -(int) (event.getY() - startY));
                        }
                        break;
                }

                return true;
            }
        });


    }


    @Override
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        setStatusBarColor(this, color, 0);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }


    @Override
    public void setStatusBarColor(Activity activity, @ColorInt int color, @IntRange(from = 0, to = 255) int statusBarAlpha) {
        StatusBarUtil.setColor(activity, color, statusBarAlpha);
    }


    /**
     * Replaces autoCloseTimer with a new countdown of the given length and a 1000 ms tick. At each
     * call site either no timer exists yet or onTouch has already cancelled the previous one.
     */
    private void startCountdown(int duration) {
        autoCloseTimer = TimerFactory.getInstance().createTimer(duration, 1000, new TimerFactory.CountdownCallback() {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks only log. On finish, the timer clears its own reference and then finishes
                // the activity.
                AppLog.log(TAG, "开始倒计时");
            }

            @Override
            public void onFinish() {
                AppLog.log(TAG, "结束了");
                if (autoCloseTimer != null) {
                    AppLog.log(TAG, "timer is not null");
                    autoCloseTimer.cancel();
                    autoCloseTimer = null;
                } else {
                    AppLog.log(TAG, "timer is null");
                }
                AppLog.log(TAG, "isShowing is  true");
                finish();
            }
        });
        autoCloseTimer.start();
    }

    /**
     * Cancelling before finish stops a pending countdown from calling finish a second time.
     */
    public void closeActivity() {
        if (autoCloseTimer != null) {
            AppLog.log(TAG, "timer is not null");
            autoCloseTimer.cancel();
            autoCloseTimer = null;
        } else {
            AppLog.log(TAG, "timer is null");
        }
        finish();
    }

    /**
     * Takes an event name and parameters, but its body is empty, so calls have no effect.
     */
    private void logEvent(String event, String params) {
    }
}
