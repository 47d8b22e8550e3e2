package com.ixrinia.student.run.app.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.ixrinia.student.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Date formatting and the speed colour of track lines. */
public final class DateUtil {

    private DateUtil() {
    }

    /** Formats a time in milliseconds; a null pattern gives "yyyy-MM-dd HH:mm:ss". */
    public static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern, Locale.US).format(new Date(millis));
    }

    /**
     * Line colour for a track point's speed, the location fix speed in m/s: below 2 m/s (slower
     * than about 8:20 per km) is slow, from 3 m/s (about 5:33 per km) on is fast.
     */
    public static int getSpeedColor(Context context, float speed) {
        int id = speed < 2f ? R.color.speed_slow : speed < 3f ? R.color.speed_medium : R.color.speed_fast;
        return ContextCompat.getColor(context, id);
    }
}
