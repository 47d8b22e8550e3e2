package battery;

import android.app.Activity;
import android.content.Intent;

import util.PreferenceHelper;

/**
 * The phone's power management, which may end the helper's process.
 */
public class BatteryOptimizer {

    /**
     * Opens the power settings (the result comes back under 10014). The system does not tell
     * whether the user changed anything there, so having been shown them counts as done
     * (pref background_battery_hignt).
     */
    public static void openBatterySettings(Activity activity) {
        PreferenceHelper.getInstance().putBoolean("background_battery_hignt", true);
        activity.startActivityForResult(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), 10014);
    }
}
