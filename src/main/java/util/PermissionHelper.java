package util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.ixrinia.student.App;

/**
 * The permissions the coupon helper works with: its accessibility service and drawing over other
 * apps.
 */
public class PermissionHelper {
    private static final PermissionHelper instance = new PermissionHelper();

    public static PermissionHelper getInstance() {
        return instance;
    }

    /** Whether an accessibility service of this app is switched on. */
    public boolean isAccessibilityEnabled() {
        String services = Settings.Secure.getString(App.getAppContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return !TextUtils.isEmpty(services) && services.contains(App.getAppContext().getPackageName() + "/");
    }

    public boolean hasOverlayPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(App.getAppContext());
    }

    /** Opens the system's accessibility settings; the result comes back under requestCode. */
    public void openAccessibilitySettings(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), requestCode);
    }

    /** Opens the system's "draw over other apps" setting of this app. */
    public void requestOverlayPermission(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), requestCode);
    }

    /** Whether every permission the helper needs is granted. */
    public boolean hasPermission() {
        return isAccessibilityEnabled() && hasOverlayPermission();
    }
}
