package com.brirera.acsqzc.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the coupon screens' tests share: laying a screen out, waiting for the server, taps. */
final class CouponScreens {
    private CouponScreens() {
    }

    /** Waits, without running the screen, until the server has answered its count-th request to the path. */
    static void answeredInTheBackground(server.CouponApiServer server, String path, int count) throws InterruptedException {
        for (int i = 0; i < 400 && server.received(path).size() < count; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
    }

    /** Lays the screen out (short enough that a full page does not show its footer) and runs the main looper until the condition holds. */
    static void await(Activity activity, BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            layOut(activity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        layOut(activity);
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 800);
    }

    /** Scrolls the list to its last row, where the load-more footer asks for the next page. */
    static void scrollToEnd(Activity activity, RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layOut(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list row showing this title. */
    static void tapRow(Activity activity, RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View text = row.findViewById(com.brirera.acsqzc.R.id.tv_title);
            if (text != null && title.contentEquals(((android.widget.TextView) text).getText())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Signs the app's session in as this phone's user, as the login screen does. */
    static void logIn(server.CouponApiServer server, String mobile) throws java.io.IOException {
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        okhttp3.MediaType json = okhttp3.MediaType.parse("application/json;charset=utf-8");
        String session = "{\"ak\":\"" + util.SoundPlayer.getAppKey() + "\",\"mobile\":\"" + mobile
                + "\",\"sessionid\":\"" + util.SoundPlayer.getSessionId() + "\"";
        client.newCall(new okhttp3.Request.Builder().url(server.url() + "seeding/send_code")
                .post(okhttp3.RequestBody.create(json, session + "}")).build()).execute().close();
        client.newCall(new okhttp3.Request.Builder().url(server.url() + "seeding/login")
                .post(okhttp3.RequestBody.create(json, session + ",\"code\":\"" + server.code(mobile) + "\"}")).build()).execute().close();
    }

    /** Makes the shopping app of this package look installed. */
    static void install(String pkg) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }
}
