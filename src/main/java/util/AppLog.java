/*
 * Writes to logcat at debug, info, warn and error levels. String.valueOf turns a null msg into
 * "null" before it reaches Log.
 */
package util;

import android.util.Log;

/**
 * The coupon app's log.
 */
public class AppLog {
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
