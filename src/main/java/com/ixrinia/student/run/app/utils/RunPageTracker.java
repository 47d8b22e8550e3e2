package com.ixrinia.student.run.app.utils;

import android.app.Activity;
import android.os.SystemClock;

import com.orhanobut.logger.Logger;

/** Logs how long a run screen was left (in the background) before it came back. */
public class RunPageTracker {
    private String page;
    private long pausedAt;

    public void onPause(Activity activity) {
        page = activity.getClass().getSimpleName();
        pausedAt = SystemClock.elapsedRealtime();
    }

    public void onResume() {
        if (pausedAt > 0) {
            Logger.d(page + " 离开 " + (SystemClock.elapsedRealtime() - pausedAt) / 1000 + " 秒");
            pausedAt = 0;
        }
    }
}
