/*
 * Builds and shows a one-button AlertDialog and reports its outcome through Callback: the positive
 * button calls onOpen, and a cancel calls onDismiss. The dialog is already showing when it is
 * returned, so the caller can keep it and close it later.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * The farewell before leaving: "我知道了" calls onOpen; cancelling, where allowed, calls onDismiss.
 */
public class ExitDialog {

    public interface Callback {
        void onDismiss();

        void onOpen();
    }

    /**
     * cancelable must not be null, because it is unboxed for setCancelable. When it is false, back
     * and outside taps cannot close the dialog, so onDismiss is never reached.
     */
    public static AlertDialog show(Activity activity, String message, Boolean cancelable, final Callback callback) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onOpen();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // A tap on the positive button dismisses the dialog without cancelling it, so
                    // each close calls at most one of the two callbacks.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onDismiss();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
