package dialogs

import android.app.Activity
import cn.bluemobi.dylan.base.view.iOSOneButtonDialog
import cn.bluemobi.dylan.base.view.iOSTwoButtonDialog

/**
 * The app's dialogs, shown at once and returned. Two-button dialogs put the main action on the
 * left ("确定") and the way back on the right ("取消").
 */
object DialogUtils {

    /** A message with one button that closes it. */
    fun showMessage(activity: Activity, message: String): iOSOneButtonDialog =
        showOneButtonDialog(activity, message) {}

    fun showOneButtonDialog(activity: Activity, message: CharSequence, onClick: (iOSOneButtonDialog) -> Unit): iOSOneButtonDialog {
        val dialog = iOSOneButtonDialog(activity)
        dialog.setMessage(message).setButtonOnClickListener { onClick(dialog) }
        dialog.show()
        return dialog
    }

    fun showTwoButtonDialog(
        activity: Activity, title: String?, message: String,
        onLeftClick: (iOSTwoButtonDialog) -> Unit, onRightClick: (iOSTwoButtonDialog) -> Unit
    ): iOSTwoButtonDialog {
        val dialog = iOSTwoButtonDialog(activity)
        if (title != null) dialog.setTitle(title)
        dialog.setMessage(message)
            .setLeftButtonText("确定")
            .setRightButtonText("取消")
            .setLeftButtonOnClickListener { onLeftClick(dialog) }
            .setRightButtonOnClickListener { onRightClick(dialog) }
            .show()
        return dialog
    }
}
