package helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.brirera.acsqzc.activity.SeedingAutoOpenActivity;

/**
 * Screens other parts of the app open.
 */
public class ActivityHelper {

    /**
     * Opens this app's page in the system settings, where auto-start and the overlay are switched
     * on, and the gesture guide over it (isRed picks its colours).
     */
    public static void openGesture(Activity activity, boolean isRed) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
        activity.startActivity(new Intent(activity, SeedingAutoOpenActivity.class).putExtra("isRed", isRed));
    }
}
