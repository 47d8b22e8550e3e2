package util;

import android.os.CountDownTimer;

/**
 * Makes countdowns that report each tick and the end to a callback.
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

    /** A countdown of millisInFuture in steps of interval; start() runs it. */
    public CountDownTimer createTimer(long millisInFuture, long interval, final CountdownCallback callback) {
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
