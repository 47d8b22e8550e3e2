package launcher

import android.content.Intent
import androidx.fragment.app.FragmentActivity

/**
 * Starts a screen (face detection, a settings screen) for a result: launch(intent) starts it at
 * once, and the callback set on the returned launcher gets the result code and data.
 */
class FaceDetectLauncher(private val activity: FragmentActivity) {

    interface ResultCallback {
        fun onResult(resultCode: Int, data: Intent?)
    }

    private var callback: ResultCallback? = null

    fun launch(intent: Intent): FaceDetectLauncher {
        ResultFragment.of(activity).start(intent) { resultCode, data -> callback?.onResult(resultCode, data) }
        return this
    }

    fun setResultCallback(callback: ResultCallback): FaceDetectLauncher {
        this.callback = callback
        return this
    }
}
