/*
 * Starts the floating coupon service with a rebate model and checks its overlay windows through
 * their attachment to a parent. The float shows the rebate and gives way to a half tab after four
 * seconds of looper time. A drag moves it, and the side it is released on picks the tab's
 * background. A tap opens a menu whose steps end in WeChat, and a long press offers a keep-showing
 * prompt depending on fanli_code. Removing the float talks to a local CouponApiServer, whose
 * recorded requests are checked.
 */
package com.brirera.acsqzc.service;

import static com.brirera.acsqzc.service.Overlays.advance;
import static com.brirera.acsqzc.service.Overlays.await;
import static com.brirera.acsqzc.service.Overlays.png;
import static com.brirera.acsqzc.service.Overlays.shown;
import static com.brirera.acsqzc.service.Overlays.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.CouponModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import api.ApiClient;
import server.CouponApiServer;
import util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatViewServiceTest {
    /**
     * A file URI of a bundled image, used as each picture link so image loading reads a local file
     * instead of the network.
     */
    private static final String PIC = new File("src/main/res/mipmap-xhdpi/banner_2.png").toURI().toString();

    /** Starts the service as the shop helper does, with the rebate of the product in front. */
    private static Intent coupon(String fanliCode) {
        // Gson reads this single-quoted form with unquoted keys. fanli_price 5 is expected on the
        // float as "省5元" and spop_price 39.9 in the menu as "到手价:39.9".
        CouponModel model = Overlays.model("{fanli_code:'" + fanliCode + "',fanli_data:{fanli_price:'5',spop_link:'" + PIC
                + "',spop_price:'39.9',price:'59.9',coupon_price:'20',get_members:'已有1200人领取',spop_title:'保温杯大容量',"
                + "wx_link:'" + PIC + "',wx_user:'shengqian01'}}", CouponModel.class);
        return new Intent(RuntimeEnvironment.getApplication(), FloatViewService.class).putExtra("model", model);
    }

    private static FloatViewService start(String fanliCode) {
        // startCommand(0, 1) passes flags 0 and start id 1, which delivers the model intent to
        // onStartCommand.
        return Robolectric.buildService(FloatViewService.class, coupon(fanliCode)).create().startCommand(0, 1).get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void press(FloatViewService service, long heldMillis) throws InterruptedException {
        // The up lands 1 px from the down, so the service sees a press that did not move.
        touch(service.touchButton, MotionEvent.ACTION_DOWN, 20, 20);
        // The hold passes in real time and does not move the looper clock. advance(0) then runs
        // only the tasks that are already due.
        Thread.sleep(heldMillis);
        touch(service.touchButton, MotionEvent.ACTION_UP, 21, 20);
        advance(0);
    }

    @Test
    public void floatHidesToTheHalfTabOfItsSideAndComesBack() throws Exception {
        FloatViewService service = start("1");
        assertEquals("省5元", text(service.floatView, R.id.tv_monery));
        png(service.floatView, "float");
        // Four seconds of looper time swap the float for the half tab, and a click on the tab's
        // text brings the float back.
        advance(4000);
        assertTrue(shown(service.halfView) && !shown(service.floatView));
        service.alertText.performClick();
        assertTrue(shown(service.floatView));

        // A drag released on the left half of the screen: the half tab then opens to the right.
        touch(service.touchButton, MotionEvent.ACTION_DOWN, 20, 20);
        touch(service.touchButton, MotionEvent.ACTION_MOVE, 120, 80);
        touch(service.touchButton, MotionEvent.ACTION_UP, 120, 80);
        advance(4000);
        assertTrue(shown(service.halfView));
        // The background is identified by the resource id it was inflated from, since the drawable
        // itself cannot be compared.
        assertEquals(R.drawable.left_half_backgroud, shadowOf(service.alertText.getBackground()).getCreatedFromResId());

        // A level drag released on the right half of this screen is a drag, not a tap.
        service.alertText.performClick();
        touch(service.touchButton, MotionEvent.ACTION_DOWN, 20, 20);
        touch(service.touchButton, MotionEvent.ACTION_MOVE, 200, 20);
        touch(service.touchButton, MotionEvent.ACTION_UP, 200, 20);
        // The menu stays closed after a 180 px level drag, so the release does not count as a tap.
        assertFalse(shown(service.menuView));
        advance(4000);
        assertEquals(R.drawable.half_backgroud, shadowOf(service.alertText.getBackground()).getCreatedFromResId());

        // The next coupon replaces the float on screen.
        View first = service.floatView;
        service.alertText.performClick();
        // Calling onStartCommand again with start id 2 stands for a second coupon arriving while
        // the service runs.
        service.onStartCommand(coupon("1"), 0, 2);
        assertFalse(shown(first));
        assertTrue(shown(service.floatView));
    }

    @Test
    public void tapOpensTheMenuWhoseStepsEndInWeChat() throws Exception {
        FloatViewService service = start("1");
        // A zero-length press is a tap and opens the menu.
        press(service, 0);
        View menu = service.menuView;
        assertEquals("关闭", text(menu, R.id.tv_taobao_coupon_close));
        assertEquals("到手价:39.9", text(menu, R.id.tv_buy_goods));
        // Waits for the goods image, because it loads off the main thread.
        await(() -> ((ImageView) menu.findViewById(R.id.iv_goods_icon)).getDrawable() != null);
        png(menu, "float-menu");
        // Twelve seconds without input close the menu and show the float again.
        advance(12000);
        assertTrue(shown(service.floatView) && !shown(menu));

        press(service, 0);
        // Going through steps one and two shows the third item and changes the close button to
        // "复制并添加". Pressing it starts the WeChat launcher and removes both windows.
        menu.findViewById(R.id.tv_to_one).performClick();
        menu.findViewById(R.id.tv_to_two).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ll_item_three).getVisibility());
        assertEquals("复制并添加", text(menu, R.id.tv_taobao_coupon_close));
        menu.findViewById(R.id.tv_taobao_coupon_close).performClick();
        assertTrue(Overlays.opened().contains("com.tencent.mm/.ui.LauncherUI"));
        assertFalse(shown(menu) || shown(service.floatView));
    }

    @Test
    public void longPressAsksToKeepShowingOnlyWhenTheFanliCodeAllows() throws Exception {
        FloatViewService service = start("1");
        // A 1600 ms hold with fanli_code "1" shows the prompt. With "0" the same hold leaves no
        // window shown at all.
        press(service, 1600);
        assertTrue(shown(service.noShowView));
        png(service.noShowView, "float-no-show");
        press(service = start("0"), 1600);
        assertFalse(shown(service.noShowView) || shown(service.floatView) || shown(service.menuView));
    }

    @Test
    public void noShowFlowAsksTheServerAndReportsTheChoice() throws Exception {
        CouponApiServer server = CouponApiServer.start();
        // The API client is pointed at the local server before the service starts. The server is
        // stopped at the end of this test.
        ApiClient.changeBaseUrl(server.url());
        FloatViewService first = start("1");
        first.floatView.findViewById(R.id.iv_remove).performClick();
        // The prompt appears only after the server answers, so the test waits for it. The request
        // asks with limitType "fanli".
        await(() -> shown(first.noShowView));
        assertEquals("fanli", server.received("seeding/limit_tips").get(0).get("limitType"));
        first.noShowView.findViewById(R.id.tv_no_show).performClick();
        assertFalse(shown(first.noShowView));
        // The choice is reported as a cutdown request carrying the package name asserted below.
        await(() -> server.received("seeding/cutdown").size() == 1);
        assertEquals("com.ixrinia.student", server.received("seeding/cutdown").get(0).get("package_name"));

        // Once cut down, the server no longer offers the prompt: the float just goes.
        FloatViewService second = start("1");
        second.floatView.findViewById(R.id.iv_remove).performClick();
        await(() -> !shown(second.floatView));
        assertFalse(shown(second.noShowView));
        server.stop();
    }

    @Test
    public void anotherActivityInFrontRemovesEverythingAndStops() {
        FloatViewService service = start("1");
        // commit writes synchronously, and the float is expected to be gone and the service
        // stopped right after it, with no looper idle.
        PreferenceHelper.getInstance().getPrefs().edit().putString("currentActivity", "com.taobao.Detail").commit();
        assertFalse(shown(service.floatView));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withoutACouponNothingIsShownAndNoTimerRuns() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FloatViewService.class);
        // Without a model extra, even 5000 ms of looper time leaves floatView and autoHideTimer
        // null.
        FloatViewService service = Robolectric.buildService(FloatViewService.class, intent).create().startCommand(0, 1).get();
        advance(5000);
        assertNull(service.floatView);
        assertNull(service.autoHideTimer);
    }
}
