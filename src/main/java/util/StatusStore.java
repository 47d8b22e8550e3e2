package util;

/**
 * Keeps the helper's status after a settings change: the status type and the open flag, in the
 * coupon app's preferences.
 */
public class StatusStore {
    public static void save(String type) {
        PreferenceHelper.getInstance().putString("status_type", type);
    }

    public static void saveFlag(boolean isOpen) {
        PreferenceHelper.getInstance().putBoolean("status_open", isOpen);
    }
}
