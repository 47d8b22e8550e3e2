// Stands in for the outside cn.bluemobi.dylan library's dialog key listener.
package cn.bluemobi.dylan.http.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/** Back key: dismisses the dialog when cancelable, else is swallowed. */
public class DialogOnKeyListener implements DialogInterface.OnKeyListener {
    private final Dialog dialog;
    private final boolean cancelable;

    public DialogOnKeyListener(Dialog dialog, boolean cancelable) {
        this.dialog = dialog;
        this.cancelable = cancelable;
    }

    @Override
    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (cancelable && event.getAction() == KeyEvent.ACTION_UP) {
            dialog.dismiss();
        }
        return true;
    }
}
