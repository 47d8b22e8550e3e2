/*
 * Shows a titled consent AlertDialog and maps its three ways out onto a two-method Callback.
 * Agreeing calls onOpen, while both the "取消" button and a cancel by back key or outside tap call
 * onDismiss. setCancelable is never called, so the dialog keeps the builder's default and can be
 * cancelled; that is why the cancel listener is needed as well as the negative button.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks the user to agree to the service agreement and privacy policy before the permissions are
 * switched on.
 */
public class GuideDialog {

    public interface Callback {
        void onDismiss();

        void onOpen();
    }

    /** "同意并开启" calls onOpen; "取消" or cancelling calls onDismiss. */
    public static AlertDialog show(Activity activity, final Callback callback) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("温馨提示")
                .setMessage("开启前请阅读并同意《服务协议》和《隐私政策》")
                .setPositiveButton("同意并开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onOpen();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Without this listener, backing out would close the dialog without telling
                    // the caller, and the caller would wait for an answer that never comes.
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
