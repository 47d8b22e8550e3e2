package util;

/**
 * The coupon app's name as shown in its texts, the debug flag that turns on the diagnostic
 * toasts, and the switch that lets the coupon service attach its windows.
 */
public class AppConfig {
    public static String appName = "省钱助手";
    public static boolean debug = false;
    public static boolean debugMode = true;
}
