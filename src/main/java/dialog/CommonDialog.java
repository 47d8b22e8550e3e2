/*
 * Builds and shows a one-button AlertDialog and reports the user's choice through a Callback.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * A notice with a title (may be null), a message and one button.
 */
public class CommonDialog {

    /**
     * clickNegative is reached only by cancelling the dialog; there is no second button.
     */
    public interface Callback {
        void clickPositive();

        void clickNegative();
    }

    /** Shows the notice; the button calls clickPositive, cancelling it calls clickNegative. */
    public static AlertDialog show(Activity activity, String title, String message, String positiveText,
                                   boolean cancelable, final Callback callback) {
        // With cancelable false, back and outside taps cannot cancel, so only clickPositive is
        // called; each handler calls the callback directly, so it must not be null.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.clickPositive();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.clickNegative();
                    }
                })
                .create();
        dialog.show();
        // Returned already showing so the caller can dismiss it; dismissing does not fire the
        // cancel listener.
        return dialog;
    }
}
