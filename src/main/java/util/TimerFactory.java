package util;

import android.os.CountDownTimer;

/**
 * Makes the countdowns the coupon app's windows close themselves with: each tick and the end are
 * handed to a callback. The caller starts and cancels the timer.
 */
public class TimerFactory {
    private static final TimerFactory instance = new TimerFactory();

    public static TimerFactory getInstance() {
        return instance;
    }

    public interface CountdownCallback {
        void onTick(long millisUntilFinished);

        void onFinish();
    }

    public CountDownTimer createTimer(int millisInFuture, int interval, final CountdownCallback callback) {
        return new CountDownTimer(millisInFuture, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                callback.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                callback.onFinish();
            }
        };
    }
}
