package launcher

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Headless fragment through which FaceDetectLauncher starts screens for a result and
 * PermissionRequest asks for permissions, at any time after the activity has started; each result
 * goes to the callback of its request.
 */
class ResultFragment : Fragment() {
    private val results = HashMap<Int, (Int, Intent?) -> Unit>()
    private val grants = HashMap<Int, (Array<String>, IntArray) -> Unit>()
    private var nextCode = 1

    fun start(intent: Intent, callback: (Int, Intent?) -> Unit) {
        val code = nextCode++
        results[code] = callback
        startActivityForResult(intent, code)
    }

    fun ask(permissions: Array<String>, callback: (Array<String>, IntArray) -> Unit) {
        val code = nextCode++
        grants[code] = callback
        requestPermissions(permissions, code)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        results.remove(requestCode)?.invoke(resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        grants.remove(requestCode)?.invoke(permissions, grantResults)
    }

    companion object {
        private const val TAG = "launcher.ResultFragment"

        fun of(activity: FragmentActivity): ResultFragment {
            val manager = activity.supportFragmentManager
            return manager.findFragmentByTag(TAG) as ResultFragment?
                ?: ResultFragment().also { manager.beginTransaction().add(it, TAG).commitNowAllowingStateLoss() }
        }
    }
}
