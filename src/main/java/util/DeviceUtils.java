package util;

import android.os.Build;

/**
 * Facts about the phone.
 */
public class DeviceUtils {
    public static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }
}
