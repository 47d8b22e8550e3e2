package com.brirera.acsqzc.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the coupon services' tests share: whether a window is on screen, touches, pictures. */
final class Overlays {
    private Overlays() {
    }

    /** A window's view is on screen while the window manager holds it. */
    static boolean shown(View view) {
        return view != null && view.getParent() != null;
    }

    static <T> T model(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void swipe(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        touch(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
    }

    static String opened() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().toUri(0);
    }

    /** Runs the main looper until the condition holds (server answers, images); the clock moves 10 ms a round. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            advance(10);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lays the window's view out 720 px wide (at most, if it wraps) and writes target/overlay-NAME.png. */
    static void png(View view, String name) throws Exception {
        boolean full = view.getLayoutParams() != null && view.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT;
        view.measure(View.MeasureSpec.makeMeasureSpec(720, full ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFDDDDDD);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/overlay-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
