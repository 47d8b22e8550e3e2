/*
 * Drives the phone-binding, forgotten-password and new-password screens under Robolectric against
 * a local RunApiServer. The tests check each screen's input-check toasts, the SMS code round trip,
 * and what the server record and the "login_user" preferences hold afterwards. Setup signs in user
 * "7" and points Http at a fresh server. Screens are opened through open, which records their
 * controllers so teardown can destroy them. A texted code is read back after its request succeeds.
 * await alternates idling the main looper with short sleeps, so work finishing on other threads
 * and the callbacks it posts both get time to run.
 */
package com.ixrinia.student.personal;

import static com.ixrinia.student.run.app.backup.RunRecordScreensTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.ixrinia.student.R;
import com.ixrinia.student.personal.login.LoginActivity;
import com.ixrinia.student.personal.password.InputNewPasswordActivity;
import com.ixrinia.student.personal.password.forget.ForgetPasswordActivity;
import com.ixrinia.student.v2.ui.SportsHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.bluemobi.dylan.http.Http;
import cn.smssdk.SMSSDK;
import server.RunApiServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneAndPasswordScreensTest {
    /**
     * A new server is started for each test and stopped in teardown, so no uploads or user edits
     * carry over.
     */
    private RunApiServer server;
    /**
     * The server's record for user "7". Assertions read it back after a screen acts, such as
     * "phone" after binding or "password" after a reset, so it reflects what the screens changed.
     */
    private Map<String, String> user;
    /**
     * Static because the static open helper adds to it. Teardown destroys every controller in it,
     * in the order it was opened.
     */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        // A fresh server means the user record below starts from the server's defaults in every
        // test.
        server = RunApiServer.start();
        Http.changeBaseUrl(server.url());
        user = server.user("7");
        // userNum and name are seeded here so the forgotten-password flow can hand them to the
        // new-password screen, where they are asserted.
        user.put("userNum", "20230001");
        user.put("name", "张三");
        // The stored userId must match the server user fetched above, or the screens would act for
        // a different account.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_user", Context.MODE_PRIVATE)
                .edit().putString("userId", "7").apply();
    }

    @After
    public void closeScreensAndStopServer() {
        // Closing unregisters their SMS handlers, which outlive the test otherwise.
        for (ActivityController<? extends Activity> screen : opened) {
            // Steps through the remaining lifecycle in order, so each screen's destroy code runs.
            screen.pause().stop().destroy();
        }
        // Emptied so the next test does not destroy these controllers a second time.
        opened.clear();
        server.stop();
    }

    @Test
    public void bindPhoneChecksItsInputsThenBindsWithTheTextedCodeAndCloses() {
        Activity bind = open(BindPhoneActivity.class, new Intent());
        assertNotNull(find(bind.getWindow().getDecorView(), "绑定手机号码"));
        // The checks fire in order: empty phone, then a ten-digit number in the wrong format, then
        // binding with a valid number but no code.
        click(bind, R.id.bt_code, "", "");
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        click(bind, R.id.bt_code, "1380013800", "");
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        click(bind, R.id.bt_bind, "13800138000", "");
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());

        // After a code is requested, the button stays disabled and shows a countdown ending in the
        // seconds suffix.
        String code = requestCode(bind, "13800138000");
        Button codeButton = bind.findViewById(R.id.bt_code);
        assertFalse(codeButton.isEnabled());
        assertTrue(codeButton.getText().toString().endsWith("秒"));
        // Idling 61 seconds of main-looper time runs the countdown out, which restores the
        // button's text and enables it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", codeButton.getText().toString());
        assertTrue(codeButton.isEnabled());

        // Appending "1" gives a code that cannot match the one texted, so the screen must stay
        // open.
        click(bind, R.id.bt_bind, "13800138000", code + "1");
        awaitToast("验证码错误");
        assertFalse(bind.isFinishing());

        click(bind, R.id.bt_bind, "13800138000", code);
        await(bind::isFinishing);
        // A correct code updates the phone both on the server and in the local "login_user"
        // preferences.
        assertEquals("13800138000", user.get("phone"));
        assertEquals("13800138000", RuntimeEnvironment.getApplication()
                .getSharedPreferences("login_user", Context.MODE_PRIVATE).getString("phone", ""));
    }

    @Test
    public void withAMessageBindingOrSkippingClosesTheSignInAndOpensTheNativeHome() {
        // A sign-in screen is opened first so the test can check that binding closes it.
        Activity login = open(LoginActivity.class, new Intent());
        Activity bind = open(BindPhoneActivity.class, new Intent().putExtra("msg", "请先绑定手机号码"));
        // The "msg" extra is shown in a dialog when the bind screen opens.
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请先绑定手机号码"));
        click(bind, R.id.bt_bind, "13800138000", requestCode(bind, "13800138000"));
        await(bind::isFinishing);
        assertTrue(login.isFinishing());
        // Binding from this entry point starts the native home screen as well as closing both
        // screens.
        assertEquals(SportsHomeActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());

        // A second sign-in and bind pair shows that skipping takes the same exit. Both pairs stay
        // in opened and are destroyed in teardown.
        Activity login2 = open(LoginActivity.class, new Intent());
        Activity skip = open(BindPhoneActivity.class, new Intent().putExtra("msg", "请先绑定手机号码"));
        TextView skipButton = skip.findViewById(R.id.tv_right);
        assertEquals("跳过", skipButton.getText().toString());
        skipButton.performClick();
        assertTrue(login2.isFinishing() && skip.isFinishing());
        assertEquals(SportsHomeActivity.class.getName(), shadowOf(skip).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordChecksTheNumberAndAfterTheTextedCodeOpensTheNewPasswordScreen() {
        // Seeding a phone gives the server an account this number belongs to.
        user.put("phone", "13900139000");
        Activity forget = open(ForgetPasswordActivity.class, new Intent());
        assertNotNull(find(forget.getWindow().getDecorView(), "忘记密码"));
        // The number "12345678901" has eleven digits but is still rejected, so the format check
        // looks at more than length.
        click(forget, R.id.bt_code, "12345678901", "");
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        click(forget, R.id.bt_login, "13900139000", "");
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());

        String code = requestCode(forget, "13900139000");
        click(forget, R.id.bt_login, "13900139000", code + "1");
        awaitToast("验证码错误");
        click(forget, R.id.bt_login, "13900139000", code);
        awaitToast("提交验证码成功");
        // On success the screen closes itself and passes userNum and name, taken from the user
        // seeded in signIn, on to the new-password screen.
        assertTrue(forget.isFinishing());
        Intent next = shadowOf(forget).getNextStartedActivity();
        assertEquals(InputNewPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("20230001", next.getStringExtra("userNum"));
        assertEquals("张三", next.getStringExtra("name"));
    }

    @Test
    public void theNewPasswordMustBeEnteredTwiceAlikeAndIsSavedForTheAccount() {
        // The new-password screen gets the account's name and userNum only through these extras.
        Activity input = open(InputNewPasswordActivity.class,
                new Intent().putExtra("name", "张三").putExtra("userNum", "20230001"));
        ((TextView) input.findViewById(R.id.et_password)).setText("run2024");
        ((TextView) input.findViewById(R.id.et_password_again)).setText("run2025");
        // The two fields differ in their last character, which triggers the mismatch toast.
        // Nothing is sent.
        input.findViewById(R.id.bt_submit).performClick();
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

        ((TextView) input.findViewById(R.id.et_password_again)).setText("run2024");
        input.findViewById(R.id.bt_submit).performClick();
        await(input::isFinishing);
        // Once both fields match, the server record for user "7" holds the new password.
        assertEquals("run2024", user.get("password"));
    }

    /** Asks for a code and waits for the SMS; answers the code texted. */
    private static String requestCode(Activity screen, String phone) {
        click(screen, R.id.bt_code, phone, "");
        // Waiting for the success toast makes sure the code was issued before it is read back.
        awaitToast("获取验证码成功");
        return SMSSDK.getSentCode("+86", phone);
    }

    private static Activity open(Class<? extends Activity> screen, Intent intent) {
        // setClass fills in the component, so callers can pass bare intents that carry only
        // extras. setup drives the screen through create, start and resume.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Both screens use the same field ids, so one helper fills the phone and code fields before
     * clicking either button.
     */
    private static void click(Activity screen, int button, String phone, String code) {
        ((TextView) screen.findViewById(R.id.et_phone)).setText(phone);
        ((TextView) screen.findViewById(R.id.et_code)).setText(code);
        screen.findViewById(button).performClick();
    }

    private static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Polls up to 500 times, idling the looper and then sleeping 20 ms, which is about ten seconds
     * in all. If the condition is already true, the loop never runs and the final assert passes at
     * once. Otherwise that assert fails with "timed out".
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

}
