// Stands in for the outside cn.bluemobi.dylan library's BaseActivity class.
package cn.bluemobi.dylan.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.bluemobi.dylan.base.utils.AppManager;
import cn.bluemobi.dylan.base.utils.DensityUtils;

/**
 * Screen base: a code-built title bar (back, centred title, optional right button) above the
 * layout from {@link #getContentView()}; then initViews, initTitleBar, initData, addListener.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /** Callback for the title-bar buttons. */
    public interface OnTitleButtonClick {
        void onClick();
    }

    public Context mContext;

    private LinearLayout titleBar;
    private TextView titleView;
    private TextView rightText;
    private ImageView rightIcon;
    private View viewContent;
    private OnTitleButtonClick leftClick;
    private OnTitleButtonClick rightClick;

    protected abstract int getContentView();

    public abstract void initViews(Bundle savedInstanceState);

    public abstract void initTitleBar();

    public abstract void initData();

    public abstract void addListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        AppManager.getInstance().addActivity(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(buildTitleBar(), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(48, this)));
        int layout = getContentView();
        viewContent = layout != 0 ? getLayoutInflater().inflate(layout, root, false) : new FrameLayout(this);
        root.addView(viewContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        initViews(savedInstanceState);
        initTitleBar();
        initData();
        addListener();
    }

    private View buildTitleBar() {
        titleBar = new LinearLayout(this);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(Color.parseColor("#2196F3"));
        int side = DensityUtils.dp2px(64, this);

        TextView back = barText("返回", 15);
        back.setOnClickListener(v -> {
            if (leftClick != null) {
                leftClick.onClick();
            } else {
                finish();
            }
        });
        titleBar.addView(back, new LinearLayout.LayoutParams(side, ViewGroup.LayoutParams.MATCH_PARENT));

        titleView = barText("", 18);
        titleView.setSingleLine(true);
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        FrameLayout right = new FrameLayout(this);
        rightText = barText("", 15);
        rightText.setVisibility(View.GONE);
        rightIcon = new ImageView(this);
        rightIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rightIcon.setVisibility(View.GONE);
        View.OnClickListener onRight = v -> {
            if (rightClick != null) {
                rightClick.onClick();
            }
        };
        rightText.setOnClickListener(onRight);
        rightIcon.setOnClickListener(onRight);
        right.addView(rightText, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        right.addView(rightIcon, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        titleBar.addView(right, new LinearLayout.LayoutParams(side, ViewGroup.LayoutParams.MATCH_PARENT));
        return titleBar;
    }

    private TextView barText(String text, int sp) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    @Override
    protected void onDestroy() {
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
    }

    public void setTitle(String title) {
        super.setTitle(title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setRightButton(String text, OnTitleButtonClick callback) {
        rightClick = callback;
        rightText.setText(text);
        rightText.setVisibility(View.VISIBLE);
        rightIcon.setVisibility(View.GONE);
    }

    public void setRightButton(int iconRes, OnTitleButtonClick callback) {
        rightClick = callback;
        rightIcon.setImageResource(iconRes);
        rightIcon.setVisibility(View.VISIBLE);
        rightText.setVisibility(View.GONE);
    }

    /** Replaces the default back action (finish). */
    public void setLeftButtonOnClickListener(OnTitleButtonClick callback) {
        leftClick = callback;
    }

    public void setTitleBarVisiable(boolean visible) {
        titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** The view inflated from {@link #getContentView()}. */
    public View getViewContent() {
        return viewContent;
    }
}
