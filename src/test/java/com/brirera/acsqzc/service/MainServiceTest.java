/*
 * Starts the coupon window service with a model for the app in front and checks which layout it
 * shows, what it says and how it goes away. Each start returns the service's static floatingView,
 * so the newest window replaces the one the helpers read. The video and shop apps each get their
 * own card, which hides after ten seconds of looper time. Other apps get a plain coupon first and
 * then a swipe card. Counters in the "events" preferences record clicks, closes and shown coupons.
 */
package com.brirera.acsqzc.service;

import static com.brirera.acsqzc.service.Overlays.advance;
import static com.brirera.acsqzc.service.Overlays.opened;
import static com.brirera.acsqzc.service.Overlays.png;
import static com.brirera.acsqzc.service.Overlays.shown;
import static com.brirera.acsqzc.service.Overlays.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.AccessiblityModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;

import util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainServiceTest {
    /**
     * A file URI of a bundled image, used as spop_pic so the pictures load from disk.
     */
    private static final String PIC = new File("src/main/res/mipmap-xhdpi/banner_1.png").toURI().toString();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the service as the helper does when an app comes to the front; returns its window. */
    private View start(String pkg, String extra) {
        // A width of 1080 is stored before every start, because the swipe distances below are
        // judged against it.
        PreferenceHelper.getInstance().putInt("screenWidth", 1080);
        // extra is pasted inside the data object and so must begin with a comma, as in
        // ",play_audio:1".
        AccessiblityModel model = Overlays.model("{data:{packageName:'" + pkg + "',spop_coupon_title:'外卖红包',"
                + "spop_coupon_price:'15',original_price:'25',time_remaining:'7200',discount:'8',spop_title:'今日美食券',"
                + "spop_pic:'" + PIC + "',spop_link:'https://item.example/m/1',spop_deeplink:'app://coupon/1'" + extra + "}}",
                AccessiblityModel.class);
        Robolectric.buildService(MainService.class, new Intent(app, MainService.class).putExtra("model", model))
                .create().startCommand(0, 1);
        return MainService.floatingView;
    }

    private static CharSequence text(int id) {
        return ((TextView) MainService.floatingView.findViewById(id)).getText();
    }

    private static boolean pictured(View window, int id) {
        return ((ImageView) window.findViewById(id)).getDrawable() != null;
    }

    /**
     * Reads a counter from the "events" preferences, with 0 when nothing was recorded.
     */
    private int events(String id) {
        return app.getSharedPreferences("events", Context.MODE_PRIVATE).getInt(id, 0);
    }

    @Test
    public void eachVideoAndShopAppGetsItsCardThatHidesAfterTenSeconds() throws Exception {
        // Parallel arrays: cards[i] names the card expected for apps[i]. Taobao and JD both use
        // the taobao_man card.
        String[] cards = {"aiqiyi", "tencent", "youku", "mangguo", "bibi", "taobao_man", "taobao_man"};
        String[] apps = {"com.qiyi.video", "com.tencent.qqlive", "com.youku.phone", "com.hunantv.imgo.activity",
                "tv.danmaku.bili", "com.taobao.taobao", "com.jingdong.app.mall"};
        for (int i = 0; i < apps.length; i++) {
            View window = start(apps[i], ",play_audio:1");
            // The view id is looked up by name, for example "video_youku".
            int card = app.getResources().getIdentifier("video_" + cards[i], "id", app.getPackageName());
            assertTrue(apps[i], shown(window) && window.findViewById(card).getVisibility() == View.VISIBLE);
            // Only the taobao_man card has a picture to wait for. For the other cards the first
            // half of the condition is already true.
            Overlays.await(() -> window.findViewById(R.id.video_taobao_man).getVisibility() != View.VISIBLE
                    || pictured(window, R.id.taobao_main_box));
            png(window, "coupon-" + cards[i]);
            advance(10000);
            assertFalse(shown(window));
        }
        // Only the JD start counts show_jd_coupon, so it reads 1 after the loop.
        assertEquals(1, events("show_jd_coupon"));

        AccessiblityModel model = Overlays.model("{data:{packageName:'com.qiyi.video',time_remaining:'7200'}}", AccessiblityModel.class);
        ServiceController<MainService> service = Robolectric.buildService(MainService.class,
                new Intent(app, MainService.class).putExtra("model", model)).create().startCommand(0, 1);
        // Here time_remaining 7200 is shown as a number of days.
        assertEquals("活动有效期：剩余7200天", text(R.id.aiqiyi_surplus_time).toString());
        advance(6000); // another video app comes to the front while this coupon shows
        model = Overlays.model("{data:{packageName:'com.tencent.qqlive',time_remaining:'7200'}}", AccessiblityModel.class);
        // A second start for another app hides the first card in the same window.
        service.get().onStartCommand(new Intent(app, MainService.class).putExtra("model", model), 0, 2);
        assertEquals(View.GONE, MainService.floatingView.findViewById(R.id.video_aiqiyi).getVisibility());
        advance(6000);
        assertTrue(shown(MainService.floatingView)); // the first countdown no longer runs
        // The remaining days keep their colour.
        Spanned tencent = (Spanned) text(R.id.tencent_surplus_time);
        assertEquals("剩余7200天\n活动有效期", tencent.toString());
        assertEquals(1, tencent.getSpans(0, tencent.length(), ForegroundColorSpan.class).length);
        MainService.floatingView.findViewById(R.id.tencent_close).performClick();
        assertFalse(shown(MainService.floatingView));
        // Only the windows whose play_audio is 1 sounded.
        assertEquals(apps.length, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void firstCouponOfTheDayIsPlainThenASwipeCard() throws Exception {
        // The first coupon of the day for this app uses the plain layout, and spop_coupon_price 15
        // shows as "¥ 15".
        View window = start("com.sankuai.meituan", "");
        assertEquals(View.VISIBLE, window.findViewById(R.id.myLinearLayout).getVisibility());
        assertEquals("¥ 15", text(R.id.coupon_price).toString());
        png(window, "coupon-plain");
        // A down event alone is enough: the window goes, spop_link opens and a click counter keyed
        // by package name goes up.
        Overlays.touch(window.findViewById(R.id.myLinearLayout), MotionEvent.ACTION_DOWN, 10, 10);
        assertFalse(shown(window));
        assertTrue(opened().contains("https://item.example/m/1"));
        assertEquals(1, events("click_coupon_notif:com.sankuai.meituan"));

        // The same app's next coupon uses the card layout, and its content text reads
        // "活动剩余：0天3小时".
        View card = start("com.sankuai.meituan", "");
        assertEquals(View.VISIBLE, card.findViewById(R.id.relativeLayout).getVisibility());
        assertEquals("活动剩余：0天3小时", text(R.id.content_info).toString());
        Overlays.await(() -> pictured(card, R.id.iv_recommend_icon));
        png(card, "coupon-card");
        card.findViewById(R.id.iv_setting).performClick();
        assertTrue(opened().contains("SeedingSettingActivity"));
        card.findViewById(R.id.iv_smill_close).performClick();
        assertFalse(shown(card));
        assertEquals(1, events("close_coupon_window"));
    }

    @Test
    public void cardSwipedUpOrRightClosesAndATapOpensTheProduct() throws Exception {
        // The first start uses up the plain coupon, so the second one is a card. For this app the
        // content text shows the remaining count instead.
        start("com.example.shop", "");
        View card = start("com.example.shop", "");
        assertEquals("今日剩余：7200个，点餐立减", text(R.id.content_info).toString());
        swipe(card.findViewById(R.id.relativeLayout), 20, -150);
        assertFalse(shown(card));
        // With a stored width of 1080, a 400 px drag is past a third of it (360) and closes the
        // card. A 300 px drag is not, and the card closes only after four more seconds.
        swipe((card = start("com.example.shop", "")).findViewById(R.id.relativeLayout), 400, 0);
        assertFalse(shown(card));
        swipe((card = start("com.example.shop", "")).findViewById(R.id.relativeLayout), 300, 0);
        assertTrue(shown(card));
        advance(4000);
        assertFalse(shown(card));

        // A 5 px move counts as a tap: the card closes, the product link opens and the click is
        // counted once.
        swipe((card = start("com.example.shop", "")).findViewById(R.id.relativeLayout), 5, 5);
        assertFalse(shown(card));
        assertEquals(1, events("click_coupon_notif:com.example.shop"));
        assertTrue(opened().contains("https://item.example/m/1"));
    }
}
