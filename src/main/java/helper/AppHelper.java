package helper;

import android.app.Activity;
import android.content.Intent;

import com.brirera.acsqzc.activity.AccessibiltyPermissionActivity;

import util.PermissionHelper;

/**
 * Starts the helper's work: it works while the user shops in Taobao, and needs its permissions
 * for that.
 */
public class AppHelper {

    /** Taobao when every permission is on and it is installed, else the permission screen. */
    public static void startWork(Activity activity) {
        Intent taobao = activity.getPackageManager().getLaunchIntentForPackage("com.taobao.taobao");
        if (PermissionHelper.getInstance().hasPermission() && taobao != null) {
            activity.startActivity(taobao);
        } else {
            activity.startActivity(new Intent(activity, AccessibiltyPermissionActivity.class));
        }
    }
}
