package util;

import android.os.Build;

/**
 * Facts about the phone.
 */
public class DeviceUtils {
    /** The maker's brand in lower case ("xiaomi", "vivo", ...), "" when unknown. */
    public static String getBrand() {
        return Build.BRAND == null ? "" : Build.BRAND.toLowerCase(java.util.Locale.ROOT);
    }

    public static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }
}
