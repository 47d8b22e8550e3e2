// Stands in for the outside cn.bluemobi.dylan library's one-button dialog.
package cn.bluemobi.dylan.base.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bluemobi.dylan.base.utils.DensityUtils;

/** Optional title, a message or a custom centre view, and one button (by default it dismisses). */
public class iOSOneButtonDialog extends Dialog {
    private final TextView title;
    private final TextView message;
    private final FrameLayout center;
    private final Button button;
    private View.OnClickListener buttonClick;
    private boolean clickAutoCancel = true;
    private boolean cancelable = true;

    public iOSOneButtonDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = DensityUtils.dp2px(16, context);
        root.setPadding(pad, pad, pad, pad);
        title = new TextView(context);
        title.setTextSize(18);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        title.setVisibility(View.GONE);
        message = new TextView(context);
        message.setTextColor(Color.DKGRAY);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, pad, 0, pad);
        center = new FrameLayout(context);
        button = new Button(context);
        button.setText("确定");
        root.addView(title);
        root.addView(message);
        root.addView(center);
        root.addView(button);
        setContentView(root);
        button.setOnClickListener(v -> {
            if (clickAutoCancel) {
                dismiss();
            }
            if (buttonClick != null) {
                buttonClick.onClick(v);
            }
        });
    }

    public iOSOneButtonDialog setMessage(CharSequence text) {
        message.setText(text);
        return this;
    }

    public iOSOneButtonDialog setMessageGrivity(int gravity) {
        message.setGravity(gravity);
        return this;
    }

    public iOSOneButtonDialog setOneButtonText(String text) {
        button.setText(text);
        return this;
    }

    public iOSOneButtonDialog setButtonOnClickListener(View.OnClickListener listener) {
        buttonClick = listener;
        return this;
    }

    public void setTitle(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
    }

    /** Shows this layout in place of the message. */
    public iOSOneButtonDialog setCenterCustomView(int layoutRes) {
        message.setVisibility(View.GONE);
        getLayoutInflater().inflate(layoutRes, center, true);
        return this;
    }

    /** Whether the button dismisses the dialog (default true). */
    public iOSOneButtonDialog setClickAutoCancel(boolean autoCancel) {
        clickAutoCancel = autoCancel;
        return this;
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        cancelable = flag;
    }

    public boolean isCancelable() {
        return cancelable;
    }
}
