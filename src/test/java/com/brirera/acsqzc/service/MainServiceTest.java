package com.brirera.acsqzc.service;

import static com.brirera.acsqzc.service.Overlays.advance;
import static com.brirera.acsqzc.service.Overlays.png;
import static com.brirera.acsqzc.service.Overlays.shown;
import static com.brirera.acsqzc.service.Overlays.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.activity.SeedingSettingActivity;
import com.brirera.acsqzc.model.AccessiblityModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;

import util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainServiceTest {
    private static final String PIC = new File("src/main/res/mipmap-xhdpi/banner_1.png").toURI().toString();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void screenWidthAsTheAppWritesIt() {
        PreferenceHelper.getInstance().putInt("screenWidth", 1080);
    }

    /** Starts the service as the helper does when an app comes to the front; returns its window. */
    private View start(String pkg, String extra) {
        AccessiblityModel model = Overlays.model("{data:{packageName:'" + pkg + "',spop_coupon_title:'外卖红包',"
                + "spop_coupon_price:'15',original_price:'25',time_remaining:'7200',discount:'8',spop_title:'今日美食券',"
                + "spop_pic:'" + PIC + "',spop_link:'https://item.example/m/1',spop_deeplink:'app://coupon/1'" + extra + "}}",
                AccessiblityModel.class);
        Robolectric.buildService(MainService.class, new Intent(app, MainService.class).putExtra("model", model))
                .create().startCommand(0, 1);
        return MainService.floatingView;
    }

    private static String text(int id) {
        return ((TextView) MainService.floatingView.findViewById(id)).getText().toString();
    }

    private int events(String id) {
        return app.getSharedPreferences("events", Context.MODE_PRIVATE).getInt(id, 0);
    }

    @Test
    public void eachVideoAndShopAppGetsItsCardThatHidesAfterTenSeconds() throws Exception {
        String[][] cases = {{"com.qiyi.video", "aiqiyi"}, {"com.tencent.qqlive", "tencent"}, {"com.youku.phone", "youku"},
                {"com.hunantv.imgo.activity", "mangguo"}, {"tv.danmaku.bili", "bibi"}, {"com.taobao.taobao", "taobao_man"},
                {"com.jingdong.app.mall", "taobao_man"}};
        for (String[] c : cases) {
            View window = start(c[0], ",play_audio:1");
            View card = window.findViewById(app.getResources().getIdentifier("video_" + c[1], "id", app.getPackageName()));
            assertTrue(c[0], shown(window) && card.getVisibility() == View.VISIBLE);
            Overlays.await(() -> !c[1].startsWith("taobao")
                    || ((ImageView) window.findViewById(R.id.taobao_main_box)).getDrawable() != null);
            png(window, "coupon-" + c[1]);
            advance(10000);
            assertFalse(shown(window));
        }
        assertEquals(1, events("show_tb_coupon"));
        assertEquals(1, events("show_jd_coupon"));

        start("com.qiyi.video", "");
        assertEquals("¥15", text(R.id.aiqiyi_monery));
        assertEquals("活动有效期：剩余7200天", text(R.id.aiqiyi_surplus_time));
        start("com.tencent.qqlive", "");
        // The remaining days keep their colour (the text was once flattened to a String).
        Spanned tencent = (Spanned) ((TextView) MainService.floatingView.findViewById(R.id.tencent_surplus_time)).getText();
        assertEquals("剩余7200天\n活动有效期", tencent.toString());
        assertEquals(1, tencent.getSpans(0, tencent.length(), ForegroundColorSpan.class).length);
        start("com.youku.phone", "");
        assertEquals("上天猫\n优酷会员享8折", text(R.id.youku_surplus_miaoshu));
        MainService.floatingView.findViewById(R.id.youku_close).performClick();
        assertFalse(shown(MainService.floatingView));
        // Only the windows whose play_audio is 1 sounded.
        assertEquals(cases.length, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void firstCouponOfTheDayIsPlainAndItsTapOpensTheProduct() throws Exception {
        View window = start("com.sankuai.meituan", "");
        assertEquals(View.VISIBLE, window.findViewById(R.id.myLinearLayout).getVisibility());
        assertEquals("¥ 15", text(R.id.coupon_price));
        assertEquals("外卖红包", text(R.id.textview));
        png(window, "coupon-plain");

        touch(window.findViewById(R.id.myLinearLayout), MotionEvent.ACTION_DOWN, 10, 10);
        assertFalse(shown(window));
        assertEquals("https://item.example/m/1", openedData());
        assertEquals(1, events("click_coupon_notif:com.sankuai.meituan"));
    }

    @Test
    public void laterCouponsAreASwipeCard() throws Exception {
        start("com.sankuai.meituan", "");
        View window = start("com.sankuai.meituan", "");
        assertEquals(View.VISIBLE, window.findViewById(R.id.relativeLayout).getVisibility());
        assertEquals("今日美食券", text(R.id.content));
        assertEquals("活动剩余：0天3小时", text(R.id.content_info));
        Overlays.await(() -> ((ImageView) window.findViewById(R.id.iv_recommend_icon)).getDrawable() != null);
        png(window, "coupon-card");

        window.findViewById(R.id.iv_setting).performClick();
        assertEquals(SeedingSettingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        window.findViewById(R.id.iv_smill_close).performClick();
        assertFalse(shown(window));
        assertEquals(1, events("close_coupon_window"));

        start("com.example.shop", "");
        start("com.example.shop", "");
        assertEquals("今日剩余：7200个，点餐立减", text(R.id.content_info));
    }

    @Test
    public void cardSwipedUpOrRightClosesAndATapOpensTheProduct() throws Exception {
        start("com.example.shop", "");
        assertFalse(shown(swipe(start("com.example.shop", ""), 20, -150)));
        assertFalse(shown(swipe(start("com.example.shop", ""), 400, 0)));
        View snappedBack = swipe(start("com.example.shop", ""), 300, 0);
        assertTrue(shown(snappedBack));
        advance(4000);
        assertFalse(shown(snappedBack));

        View tapped = swipe(start("com.example.shop", ""), 5, 5);
        assertFalse(shown(tapped));
        assertEquals("https://item.example/m/1", openedData());
    }

    private static String openedData() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    private static View swipe(View window, float dx, float dy) {
        View card = window.findViewById(R.id.relativeLayout);
        touch(card, MotionEvent.ACTION_DOWN, 100, 200);
        touch(card, MotionEvent.ACTION_MOVE, 100 + dx, 200 + dy);
        touch(card, MotionEvent.ACTION_UP, 100 + dx, 200 + dy);
        return window;
    }
}
