package app.base.ui.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.appcompat.app.AppCompatActivity;

import com.jaeger.library.StatusBarUtil;

/**
 * Base of the coupon app's screens: the three status-bar hooks that the screens call or override,
 * and a main-thread handler.
 */
public class BaseActivity2 extends AppCompatActivity {
    /** Runs the screens' delayed work on the main thread. */
    public Handler handler = new Handler(Looper.getMainLooper());

    /** Transparent bar in the given colour, content laid out behind it. */
    public void setStatusBarColor(@ColorInt int color) {
        setStatusBarColor(this, color, 0);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** Bar colour with an alpha, through StatusBarUtil. */
    public void setStatusBarColor(Activity activity, @ColorInt int color, @IntRange(from = 0, to = 255) int alpha) {
        StatusBarUtil.setColor(activity, color, alpha);
    }

    /** Icon mode: true gives light icons, false dark icons on a light bar. */
    public void setStatusBarFont(boolean lightIcons) {
        View decor = getWindow().getDecorView();
        if (lightIcons) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
