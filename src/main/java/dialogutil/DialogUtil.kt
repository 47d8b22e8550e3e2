/*
 * Activity extensions: a short toast, and a two-button dialog whose title defaults to null, so
 * that DialogUtils shows it without a title.
 */
package dialogutil

import android.app.Activity
import android.widget.Toast
import cn.bluemobi.dylan.base.view.iOSTwoButtonDialog
import dialogs.DialogUtils

/** A short toast. */
fun Activity.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/** DialogUtils.showTwoButtonDialog for callers that name their arguments. */
fun Activity.showDialog(
    title: String? = null, message: String,
    onLeftClick: (iOSTwoButtonDialog) -> Unit, onRightClick: (iOSTwoButtonDialog) -> Unit
): iOSTwoButtonDialog = DialogUtils.showTwoButtonDialog(this, title, message, onLeftClick, onRightClick)
