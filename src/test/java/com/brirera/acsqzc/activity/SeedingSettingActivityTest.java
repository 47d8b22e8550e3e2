/*
 * Tests the settings screen against a local CouponApiServer. The screen loads its switch states
 * from the setting request into boolean preferences, draws each switch icon from them, and flips
 * both preference and icon on every tap. pref reads a boolean preference, and icon reads the
 * resource a view's drawable was loaded from.
 */
package com.brirera.acsqzc.activity;

import static com.brirera.acsqzc.activity.CouponScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.brirera.acsqzc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.ApiClient;
import server.CouponApiServer;
import util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class SeedingSettingActivityTest {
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

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static boolean pref(String key) {
        return PreferenceHelper.getInstance().getBoolean(key);
    }

    @Test
    public void loadsServerSettingsAndTogglesEachSwitch() {
        SeedingSettingActivity activity = Robolectric.buildActivity(SeedingSettingActivity.class).setup().get();
        // The server has pinduoduo and voice off ("0"), taobao and autio on.
        await(activity, () -> !server.received("seeding/setting").isEmpty() && pref("setting_pinduoduo"));
        // A true preference draws the off icon and a false one the on icon, so each stored flag is
        // the opposite of the switch shown.
        assertFalse(pref("setting_taobao"));
        assertFalse(pref("setting_voice"));
        assertTrue(pref("setting_autio"));
        assertEquals(R.mipmap.seach_on, icon(activity.iv_setting_taobao));
        assertEquals(R.mipmap.seach_off, icon(activity.iv_setting_pinduoduo));
        assertEquals(R.mipmap.seach_off, icon(activity.iv_setting_voice));
        assertEquals(R.mipmap.seach_on, icon(activity.iv_setting_autio));

        // Turning the switch off (preference true) leaves close_all_coupon as it was; turning it
        // back on clears close_all_coupon.
        PreferenceHelper.getInstance().putBoolean("close_all_coupon", true);
        activity.iv_setting_taobao.performClick();
        assertTrue(pref("setting_taobao"));
        assertEquals(R.mipmap.seach_off, icon(activity.iv_setting_taobao));
        assertTrue(pref("close_all_coupon"));
        activity.iv_setting_taobao.performClick();
        assertEquals(R.mipmap.seach_on, icon(activity.iv_setting_taobao));
        assertFalse(pref("close_all_coupon"));

        activity.iv_setting_voice.performClick();
        assertTrue(pref("setting_voice"));
        assertEquals(R.mipmap.seach_on, icon(activity.iv_setting_voice));
        PreferenceHelper.getInstance().putBoolean("close_all_coupon", true);
        // Two taps return this switch to true, where it started. Afterwards close_all_coupon is
        // false and status_type is 0.
        activity.iv_setting_autio.performClick();
        activity.iv_setting_autio.performClick();
        assertTrue(pref("setting_autio"));
        assertFalse(pref("close_all_coupon"));
        assertEquals("0", PreferenceHelper.getInstance().getString("status_type"));

        // Both links open the same screens as on the login page.
        activity.findViewById(R.id.tv_service).performClick();
        assertEquals(ServiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_privacy).performClick();
        assertEquals(SeedingIntimityActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
