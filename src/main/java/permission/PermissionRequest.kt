/*
 * Keeps the permissions set by permissions(...) and, on request, asks the system only for those
 * not yet granted, through the shared ResultFragment. When the answer arrives, it is reduced to
 * one of three callbacks: granted, denied, or permanently denied.
 */
package permission

import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import launcher.ResultFragment

/**
 * Asks for runtime permissions: permissions(...).request(callback). Already granted ones answer
 * onGranted at once; a refusal answers onDenied, or onPermanentlyDenied when the system will not
 * ask again (no rationale to show).
 */
class PermissionRequest(private val activity: FragmentActivity) {

    interface PermissionCallback {
        fun onGranted()
        fun onDenied(permission: Array<String>)
        fun onPermanentlyDenied(permission: Array<String>)
    }

    /**
     * Each call to permissions replaces the earlier list instead of adding to it.
     */
    private var permissions: Array<out String> = emptyArray()

    fun permissions(vararg permissions: String): PermissionRequest {
        this.permissions = permissions
        return this
    }

    fun request(callback: PermissionCallback) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        // An empty list, or one that is already fully granted, calls onGranted at once without
        // showing a system dialog.
        if (missing.isEmpty()) {
            callback.onGranted()
            return
        }
        ResultFragment.of(activity).ask(missing.toTypedArray()) { asked, results ->
            val denied = asked.filterIndexed { i, _ -> results.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
            when {
                denied.isEmpty() -> callback.onGranted()
                // One denied permission that may still be explained is enough to report onDenied
                // for the whole denied set. Example: CAMERA denied with rationale and LOCATION
                // denied without it give onDenied([CAMERA, LOCATION]).
                denied.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                    callback.onDenied(denied.toTypedArray())
                else -> callback.onPermanentlyDenied(denied.toTypedArray())
            }
        }
    }
}
