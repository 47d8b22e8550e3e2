package helper;

import android.app.Activity;
import android.content.Intent;

import com.brirera.acsqzc.activity.SeedingWinRecordActivity;

/**
 * Opens the result page: the user's prize draw results.
 */
public class PageNavigator {

    public static void showResult(Activity activity) {
        activity.startActivity(new Intent(activity, SeedingWinRecordActivity.class));
    }
}
