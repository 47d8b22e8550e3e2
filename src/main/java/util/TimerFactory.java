package util;

import android.os.CountDownTimer;

/**
 * Makes countdowns that report to a callback.
 */
public class TimerFactory {
    private static final TimerFactory instance = new TimerFactory();

    public interface CountdownCallback {
        void onTick(long millisUntilFinished);

        void onFinish();
    }

    public static TimerFactory getInstance() {
        return instance;
    }

    /** A countdown of millisInFuture ticking every interval; not started yet. */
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
