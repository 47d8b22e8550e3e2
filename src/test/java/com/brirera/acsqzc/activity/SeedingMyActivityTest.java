/*
 * Tests the user screen logged out and logged in against a local CouponApiServer. tap clicks a
 * view and returns the next intent started from the activity, icon reads the resource a view's
 * drawable was loaded from, and assertOpens compares an intent's target class. Login state comes
 * from CouponScreens.logIn plus the user_mobile preference. Permission state comes from the secure
 * accessibility-services setting and the overlay flag, which choose the settings icon and the
 * screen it opens.
 */
package com.brirera.acsqzc.activity;

import static com.brirera.acsqzc.activity.CouponScreens.await;
import static com.brirera.acsqzc.activity.CouponScreens.logIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.brirera.acsqzc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import server.CouponApiServer;
import util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class SeedingMyActivityTest {
    private static final String PHONE = "13800138000";
    private CouponApiServer server;

    @Before
    public void startServer() throws Exception {
        server = CouponApiServer.start();
        ApiClient.changeBaseUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static SeedingMyActivity open() {
        return Robolectric.buildActivity(SeedingMyActivity.class).setup().get();
    }

    private static int icon(ImageView view) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icons compare
        // directly to R.mipmap ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static Intent tap(SeedingMyActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Robolectric removes the intent it returns, so each tap reads only the intent its own
        // click started; it returns null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void loggedOutShowsPhotoAndPermissionBarAndOpensLogin() {
        SeedingMyActivity activity = open();
        // Waits for the points request so the display has settled; logged out, points read 0.
        await(activity, () -> !server.received("seeding/points").isEmpty());
        assertEquals(R.mipmap.photo, icon(activity.photoImage));
        assertEquals("0", activity.pointsText.getText().toString());
        assertOpens(SeedingLoginActivity.class, tap(activity, R.id.iv_photo));
        assertOpens(SeedingLoginActivity.class, tap(activity, R.id.ll_to_login));
        // Without the permissions: the settings icon opens the permission screen, the bar shows.
        assertEquals(R.mipmap.close_permission, icon(activity.settingImage));
        assertOpens(AccessibiltyPermissionActivity.class, tap(activity, R.id.iv_to_setting));
        // The bar appears after a delay, so it is awaited rather than asserted at once.
        await(activity, () -> activity.snackbarLayout.getVisibility() == View.VISIBLE);
        activity.snackbarLayout.performClick();
        assertEquals(View.GONE, activity.snackbarLayout.getVisibility());
        assertOpens(AccessibiltyPermissionActivity.class, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loggedInShowsPhonePointsAndOpensEachEntry() throws Exception {
        // Logging in on the server and storing user_mobile both count as logged in for this
        // screen.
        logIn(server, PHONE);
        PreferenceHelper.getInstance().putString("user_mobile", PHONE);
        // Listing an accessibility service and granting overlay gives the screen both permissions.
        // The icon then becomes open_permission and leads to SeedingSettingActivity instead of the
        // permission screen.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.ixrinia.student/service.MainService");
        ShadowSettings.setCanDrawOverlays(true);
        SeedingMyActivity activity = open();
        // 233 is the point total the server returns for this logged-in user.
        await(activity, () -> activity.pointsText.getText().toString().equals("233"));
        assertEquals(PHONE, activity.loginText.getText().toString());
        assertEquals(R.mipmap.login_photo, icon(activity.photoImage));
        assertEquals(R.mipmap.open_permission, icon(activity.settingImage));
        assertOpens(SeedingSettingActivity.class, tap(activity, R.id.iv_to_setting));

        assertOpens(IntegralListActivity.class, tap(activity, R.id.tv_to_look));
        // Both views open the same web page, with the same title and URL.
        for (int id : new int[]{R.id.rl_score, R.id.tv_to_goods}) {
            Intent shop = tap(activity, id);
            assertOpens(AczkWebViewActivity.class, shop);
            assertEquals("积分兑换", shop.getStringExtra("title"));
            assertEquals("http://api.example/weixin/tb/pd/lp", shop.getStringExtra("url"));
        }
        Intent strategy = tap(activity, R.id.tv_shengqian);
        assertEquals("每日种草攻略", strategy.getStringExtra("title"));
        assertEquals("http://api.example/weixin/tb/pd/sn/2846/3", strategy.getStringExtra("url"));
        int[] orderTabs = {R.id.tv_goods_order, R.id.tv_wm_order, R.id.tv_other_order};
        // The three order tabs map, in this order, to type extras 1, 2 and 3.
        for (int i = 0; i < orderTabs.length; i++) {
            Intent orders = tap(activity, orderTabs[i]);
            assertOpens(SeedingOrderActivity.class, orders);
            assertEquals(String.valueOf(i + 1), orders.getStringExtra("type"));
        }
        assertOpens(SeedingWinRecordActivity.class, tap(activity, R.id.rl_invite_friend));
        assertOpens(SeedingWinRecordActivity.class, tap(activity, R.id.tv_gode_result));

        ShadowToast.reset();
        // Signing in sends exactly one sign_in request, and the toast reports 10 points added.
        activity.findViewById(R.id.tv_sign_in).performClick();
        await(activity, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("签到成功，积分+10", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.received("seeding/sign_in").size());
    }
}
