package util;

/**
 * The coupon app's name as shown in its texts, and the debug flag that turns on the diagnostic
 * toasts.
 */
public class AppConfig {
    public static String appName = "省钱助手";
    public static boolean debug = false;
}
