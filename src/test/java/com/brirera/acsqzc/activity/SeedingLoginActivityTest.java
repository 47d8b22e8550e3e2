/*
 * Drives the login screen under Robolectric against a local CouponApiServer. Each test starts the
 * server in startServer, points ApiClient at it, and stops it in stopServer, so every request the
 * screen makes is recorded there. A test fills the activity's fields, clicks views, and reads the
 * latest toast or started intent. server.received(path) returns the recorded request parameters,
 * so a test can check what was sent, or that nothing was. CouponScreens.await polls a condition
 * while network replies come back.
 */
package com.brirera.acsqzc.activity;

import static com.brirera.acsqzc.activity.CouponScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brirera.acsqzc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import api.ApiClient;
import server.CouponApiServer;
import util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class SeedingLoginActivityTest {
    /**
     * Eleven digits, the length the phone check accepts; the first test drops one digit to fail
     * it.
     */
    private static final String PHONE = "13800138000";
    private CouponApiServer server;

    @Before
    public void startServer() throws Exception {
        server = CouponApiServer.start();
        // Must run before any activity is built, so the screen's requests reach this server rather
        // than the default base URL.
        ApiClient.changeBaseUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static SeedingLoginActivity open() {
        return Robolectric.buildActivity(SeedingLoginActivity.class).setup().get();
    }

    private static String tap(SeedingLoginActivity activity, int id) {
        // Reset first so the returned text comes from this click alone; when no toast is shown the
        // result is null.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void checksPhoneCodeAndAgreementBeforeAsking() {
        SeedingLoginActivity activity = open();
        // Ten digits fail both the send-code button and login. The steps that follow show the
        // order of checks: phone first, then code length (3 digits fails, 4 passes), then the
        // agreement checkbox.
        activity.phoneEdit.setText("1380013800");
        assertEquals("请正确输入手机号", tap(activity, R.id.tv_code));
        assertEquals("请正确输入手机号", tap(activity, R.id.tv_logo));
        activity.phoneEdit.setText(PHONE);
        activity.codeEdit.setText("123");
        assertEquals("请正确输入验证码", tap(activity, R.id.tv_logo));
        activity.codeEdit.setText("1234");
        assertEquals("请勾选同意后再开启插件", tap(activity, R.id.tv_logo));
        // None of the failed checks sent a request to the server.
        assertTrue(server.received("seeding/send_code").isEmpty());
        assertTrue(server.received("seeding/login").isEmpty());
    }

    @Test
    public void sendsCodeCountsDownAndLogsInWithTheTextedCode() {
        SeedingLoginActivity activity = open();
        activity.phoneEdit.setText(PHONE);
        activity.codeText.performClick();
        // Waits for both the server to hold a code and the progress dialog to close, so the
        // countdown is running before time is advanced.
        await(activity, () -> server.code(PHONE) != null && !activity.progressDialog.isShowing());
        assertEquals(PHONE, server.received("seeding/send_code").get(0).get("mobile"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // About 1.1 s later the label shows 59s or 58s; the pattern allows either tick count.
        assertTrue(activity.codeText.getText().toString().matches("5[89]s"));
        // Another 60 s runs the countdown out and the label returns to its resend text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新发送", activity.codeText.getText().toString());

        String right = server.code(PHONE);
        // Picks a code sure to differ from the real one: 1111 if the server sent 0000, otherwise
        // 0000.
        activity.codeEdit.setText(right.equals("0000") ? "1111" : "0000");
        activity.agreeCheckBox.setChecked(true);
        ShadowToast.reset();
        activity.loginButton.performClick();
        await(activity, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // The activity stays open after the error toast, so a second attempt can follow in the
        // same screen.
        assertFalse(activity.isFinishing());

        activity.codeEdit.setText(right);
        activity.loginButton.performClick();
        await(activity, activity::isFinishing);
        assertEquals(PHONE, PreferenceHelper.getInstance().getString("user_mobile"));
        // Index 1 is the second login request, the one with the right code; index 0 carried the
        // wrong one.
        assertEquals(right, server.received("seeding/login").get(1).get("code"));
    }

    @Test
    public void opensServiceAndPrivacyPages() {
        SeedingLoginActivity activity = open();
        activity.serviceText.performClick();
        assertEquals(ServiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.privacyText.performClick();
        assertEquals(SeedingIntimityActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
