package service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.ixrinia.student.App;

/**
 * Whether the helper may keep running in the background: the system leaves it out of battery
 * optimisation.
 */
public class AccessibilityHelper {
    private static final AccessibilityHelper instance = new AccessibilityHelper();

    public static AccessibilityHelper getInstance() {
        return instance;
    }

    public boolean isBackgroundAllowed() {
        PowerManager power = (PowerManager) App.getAppContext().getSystemService(Context.POWER_SERVICE);
        return power.isIgnoringBatteryOptimizations(App.getAppContext().getPackageName());
    }

    /** Asks the system to let the helper run in the background; the result comes back under 10013. */
    public void requestBackgroundPermission(Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())), 10013);
    }
}
