/*
 * Drives the tip card activity and the web page activity under Robolectric and checks what each
 * one does on screen. The main looper's clock is moved by hand, so the card's timeouts and the
 * page's posted work run only when a test idles it. Touches are built as down, move and up events
 * sent straight to a view. Each outcome is read back from the next started activity, the finishing
 * flag or the web view's shadow. Page script calls are made through the bridge object the activity
 * registers under "_dsbridge", just as a page's script would make them.
 */
package com.brirera.acsqzc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.dsbridge.DWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;

import util.PreferenceHelper;
import util.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class TipCardAndWebViewTest {
    /**
     * Used to build the page intents and to read display metrics and the "events" preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs every main-looper task that falls due within the next ms milliseconds of the paused
     * clock, so a ten-second timeout takes no real time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Pops the next started intent from the shadow's queue, so two calls in a row return two
     * different starts. Gives the class name for an explicit intent, the action for an implicit
     * one, and null when nothing was started.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    /**
     * All three events share one down time, with event times 0, 50 and 100 ms after it; the move
     * and the up both land on (x1, y1).
     */
    private static void touch(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private HomeTransparentActivity openCard() {
        // setup() takes the activity through create, start, resume and visible, which starts the
        // card's timer.
        return Robolectric.buildActivity(HomeTransparentActivity.class).setup().get();
    }

    @Test
    public void tipCardClosesAfterTenSecondsOrFourAfterARelease() {
        HomeTransparentActivity card = openCard();
        idle(9800);
        assertFalse(card.isFinishing());
        idle(400);
        assertTrue(card.isFinishing());

        card = openCard();
        idle(8000);
        View swipe = card.findViewById(R.id.rl_relativelayout);
        touch(swipe, 10, 10, 10, 160);  // a drag down: neither closes nor taps, the card snaps back
        idle(3800);
        assertFalse(card.isFinishing());
        idle(400);
        assertTrue(card.isFinishing());
        // Nothing was started, so the downward drag was not taken for a tap.
        assertNull(started(card));
    }

    @Test
    public void tipCardSwipesAwayOrOpensTheHomeList() {
        // The swipe distance below is derived from this stored width, so it has to match the real
        // display width.
        int width = PreferenceHelper.getInstance().getInt("screenWidth");
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, width);
        HomeTransparentActivity card = openCard();
        // A horizontal drag just past a third of the width. With a width of 320, for example, the
        // finger moves 320 / 3 + 5 = 111 px. The card finishes without starting anything.
        touch(card.findViewById(R.id.rl_relativelayout), 10, 10, 10 + width / 3 + 5, 10);
        assertTrue(card.isFinishing());
        assertNull(started(card));

        card = openCard();
        // An upward drag of 110 px, from y 200 to y 90, also finishes the card.
        touch(card.findViewById(R.id.rl_relativelayout), 10, 200, 10, 90);
        assertTrue(card.isFinishing());

        card = openCard();
        // A move of only 10 px across and 5 px down counts as a tap. The card finishes and starts
        // the home list in a new task.
        touch(card.findViewById(R.id.rl_relativelayout), 10, 10, 20, 15);
        assertTrue(card.isFinishing());
        Intent home = shadowOf(card).getNextStartedActivity();
        assertEquals(SeedingMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Starts the page with the given title and base URL and runs it through setup, which loads the
     * first URL.
     */
    private ActivityController<AczkWebViewActivity> page(String title) {
        return Robolectric.buildActivity(AczkWebViewActivity.class, new Intent(app, AczkWebViewActivity.class)
                .putExtra("title", title).putExtra("url", "http://localhost:8080/weixin/tb/pd/lp")).setup();
    }

    private static ShadowWebView web(Activity activity) {
        // The cast to DWebView makes shadowOf return the WebView shadow, which records loaded
        // URLs, history, the web client and JavaScript interfaces.
        return shadowOf((DWebView) activity.findViewById(R.id.dwebView));
    }

    /** What the page's script does: _dsbridge.call(method, {"data": data}). */
    private static String js(Activity activity, String method, String data) throws Exception {
        // The interface comes back as a plain Object, so call(String, String) is found by
        // reflection. setAccessible lets the invoke go through even if the bridge's class is not
        // public.
        Object bridge = web(activity).getJavascriptInterface("_dsbridge");
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        call.setAccessible(true);
        // data is pasted in as raw JSON text, so callers pass "null" or an object literal, never a
        // quoted Java value.
        String answer = (String) call.invoke(bridge, method, "{\"data\":" + data + "}");
        // Runs whatever the bridge posted to the main thread, so the screen changes can be
        // asserted right after this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    @Test
    public void pageLoadsWithChannelTokenAndPermissionFlag() {
        // The title extra carries bold markup, and the view is expected to show only the plain
        // text.
        AczkWebViewActivity activity = page("<b>积分兑换</b>").get();
        assertEquals("积分兑换", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // The loaded URL is the base URL followed by "/official/", the session id from SoundPlayer
        // and "/0".
        assertEquals("http://localhost:8080/weixin/tb/pd/lp/official/" + SoundPlayer.getSessionId() + "/0",
                web(activity).getLastLoadedUrl());
        WebSettings settings = activity.webView.getSettings();
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());

        // A link on the same site loads in the page; one to another site opens outside it.
        web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "http://localhost:8080/weixin/tb/pd/next");
        assertEquals("http://localhost:8080/weixin/tb/pd/next", web(activity).getLastLoadedUrl());
        web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://shop.example/item/7");
        // The outside link leaves as an intent whose data is that URL, and the page's last loaded
        // URL stays unchanged.
        assertEquals("https://shop.example/item/7", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("http://localhost:8080/weixin/tb/pd/next", web(activity).getLastLoadedUrl());
    }

    @Test
    public void javascriptCallsReachTheScreen() throws Exception {
        AczkWebViewActivity activity = page("积分兑换").get();
        // The load shows the progress dialog, so it is dismissed here, or the show_loading call
        // below could not be told apart.
        activity.progressDialog.dismiss();
        // A known bridge method answers {"code":0}. The unknown one at the end of this test
        // answers {"code":-1}.
        assertEquals("{\"code\":0}", js(activity, "show_loading", "null"));
        assertTrue(activity.progressDialog.isShowing());

        js(activity, "save_points", "{\"points\":\"120\"}");
        assertEquals("120", PreferenceHelper.getInstance().getString("user_points"));

        js(activity, "open_openGesture", "null");  // the settings page, and the guide over it
        // Two starts are queued in order: the guide with isRed false first, then the app details
        // settings page, which started() reads as an action.
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(SeedingAutoOpenActivity.class.getName(), guide.getComponent().getClassName());
        assertFalse(guide.getBooleanExtra("isRed", true));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(activity));

        // open_startWork, open_getAccessbility and open_getUcAc all lead to the same permission
        // activity.
        js(activity, "open_doWork", "null");
        assertEquals(SeedingMainActivity.class.getName(), started(activity));
        js(activity, "open_startWork", "null");
        assertEquals(AccessibiltyPermissionActivity.class.getName(), started(activity));
        js(activity, "open_getAccessbility", "null");
        assertEquals(AccessibiltyPermissionActivity.class.getName(), started(activity));
        js(activity, "open_getUcAc", "null");
        assertEquals(AccessibiltyPermissionActivity.class.getName(), started(activity));

        // With r 0 the bridge only shows a dialog. With r 1 it starts an intent carrying the web
        // link as data, counts h5_discount_coupon once, and the page stays open.
        js(activity, "open_product", "{\"r\":0}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(started(activity));
        js(activity, "open_product", "{\"r\":1,\"link\":\"https://shop.example/item/7\",\"deeplink\":\"tbopen://item/7\"}");
        Intent product = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://shop.example/item/7", product.getDataString());
        assertEquals(1, app.getSharedPreferences("events", Context.MODE_PRIVATE).getInt("h5_discount_coupon", 0));
        assertFalse(activity.isFinishing());

        assertEquals("{\"code\":-1}", js(activity, "no_such_method", "null"));
    }

    @Test
    public void backGoesBackInThePageElseHomeButNotOnTheDailyGuide() {
        AczkWebViewActivity activity = page("积分兑换").get();
        // Two history entries make the shadow report that the page can go back.
        web(activity).pushEntryToHistory("http://localhost:8080/first");
        web(activity).pushEntryToHistory("http://localhost:8080/second");
        activity.findViewById(R.id.iv_back).performClick();
        // The back arrow calls goBack once and keeps the page open. The system back after it opens
        // the home list and finishes.
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(SeedingMainActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());

        ActivityController<AczkWebViewActivity> daily = page("积分兑换");
        // A new intent with the daily guide title and URL retitles the already running page. On
        // this page back neither finishes nor starts anything.
        daily.newIntent(new Intent(app, AczkWebViewActivity.class).putExtra("title", "每日攻略")
                .putExtra("url", "http://localhost:8080/weixin/tb/pd/sn/2846/3"));
        assertEquals("每日攻略", ((TextView) daily.get().findViewById(R.id.tv_title)).getText().toString());
        daily.get().onBackPressed();
        assertFalse(daily.get().isFinishing());
        assertNull(started(daily.get()));
    }
}
