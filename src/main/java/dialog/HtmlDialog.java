/*
 * Shows a two-button AlertDialog that the user can close only with a button. "去开启" calls onOpen
 * and "残忍拒绝" calls onDismiss, so each choice the user makes reaches exactly one callback.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * A question in styled text with "去开启" (onOpen) and "残忍拒绝" (onDismiss).
 */
public class HtmlDialog {

    public interface Callback {
        void onDismiss();

        void onOpen();
    }

    /**
     * message is a CharSequence, so styled text such as spans keeps its formatting in the dialog.
     */
    public static AlertDialog show(Activity activity, CharSequence message, final Callback callback) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onOpen();
                    }
                })
                .setNegativeButton("残忍拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDismiss();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
