// Stands in for the outside cn.bluemobi.dylan library's two-button dialog.
package cn.bluemobi.dylan.base.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bluemobi.dylan.base.utils.DensityUtils;

/** Title, message and two buttons; a button click runs its listener and, by default, dismisses. */
public class iOSTwoButtonDialog extends Dialog {

    /** A button's action. */
    public interface OnButtonClick {
        void onClick();
    }

    private final TextView title;
    private final TextView message;
    private final Button left;
    private final Button right;
    private OnButtonClick leftClick;
    private OnButtonClick rightClick;
    private boolean clickAutoCancel = true;

    public iOSTwoButtonDialog(Context context) {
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
        LinearLayout buttons = new LinearLayout(context);
        left = new Button(context);
        left.setText("取消");
        right = new Button(context);
        right.setText("确定");
        buttons.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(right, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(title);
        root.addView(message);
        root.addView(buttons);
        setContentView(root);
        left.setOnClickListener(v -> click(leftClick));
        right.setOnClickListener(v -> click(rightClick));
    }

    private void click(OnButtonClick action) {
        if (clickAutoCancel) {
            dismiss();
        }
        if (action != null) {
            action.onClick();
        }
    }

    public iOSTwoButtonDialog setTitle(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
        return this;
    }

    public iOSTwoButtonDialog setMessage(String text) {
        message.setText(text);
        return this;
    }

    public iOSTwoButtonDialog setLeftButtonText(String text) {
        left.setText(text);
        return this;
    }

    public iOSTwoButtonDialog setRightButtonText(String text) {
        right.setText(text);
        return this;
    }

    public iOSTwoButtonDialog setLeftButtonOnClickListener(OnButtonClick action) {
        leftClick = action;
        return this;
    }

    public iOSTwoButtonDialog setRightButtonOnClickListener(OnButtonClick action) {
        rightClick = action;
        return this;
    }

    /** Whether a button click dismisses the dialog (default true). */
    public iOSTwoButtonDialog setClickAutoCancel(boolean autoCancel) {
        clickAutoCancel = autoCancel;
        return this;
    }
}
