// Stands in for the outside cn.bluemobi.dylan library's loading dialog.
package cn.bluemobi.dylan.http.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bluemobi.dylan.base.utils.DensityUtils;

/** A spinner with a message. */
public class LoadingDialog extends Dialog {
    private final TextView message;

    public LoadingDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setBackgroundColor(Color.WHITE);
        int pad = DensityUtils.dp2px(16, context);
        root.setPadding(pad, pad, pad, pad);
        message = new TextView(context);
        message.setText("加载中...");
        message.setPadding(pad, 0, 0, 0);
        root.addView(new ProgressBar(context));
        root.addView(message);
        setContentView(root);
    }

    public void showDefaultStyle(String text) {
        message.setText(text);
        show();
    }
}
