package com.brirera.acsqzc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.adapter.AutoScrollViewPager;
import com.brirera.acsqzc.animator.SwitchOnAnimView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class PermissionOnboardingTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private AccessibiltyPermissionActivity open() {
        return Robolectric.buildActivity(AccessibiltyPermissionActivity.class).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings screen asked for next, with its request code checked. */
    private static Intent request(Activity activity, String action, int code) {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, next.intent.getAction());
        assertEquals(code, next.requestCode);
        return next.intent;
    }

    private int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int events(String id) {
        return app.getSharedPreferences("events", Context.MODE_PRIVATE).getInt(id, 0);
    }

    private void grantAccessibility() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/com.brirera.acsqzc.service.HelperService");
    }

    private void allowBackground() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @Test
    public void openShowsBannerTextsAndIconsAndTurnsTheBanner() {
        AccessibiltyPermissionActivity activity = open();
        AutoScrollViewPager banner = activity.findViewById(R.id.banner);
        assertEquals(6, banner.getAdapter().getCount());
        idle(3000);
        assertEquals(1, banner.getCurrentItem());
        assertEquals("请开启必要权限，以便省钱助手正常工作",
                ((TextView) activity.findViewById(R.id.tv_secend_line)).getText().toString());
        assertEquals("我已阅读并同意省钱助手", ((TextView) activity.findViewById(R.id.tv_info)).getText().toString());
        assertEquals(R.mipmap.accessiblity_two, icon(activity, R.id.iv_accessiblity_two));
        assertTrue(PreferenceHelper.getInstance().getBoolean("showPermissionActivity"));
    }

    @Test
    public void agreementGateThenChainAccessibilityOverlayBackgroundBatteryEnabledAndCloses() {
        AccessibiltyPermissionActivity activity = open();
        activity.findViewById(R.id.tv_open).performClick();
        assertTrue(message(dialog()).contains("服务协议"));
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox)).isChecked());
        Intent settings = request(activity, Settings.ACTION_ACCESSIBILITY_SETTINGS, 10010);

        grantAccessibility();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, events("user_open_accessiblity"));
        assertEquals(R.mipmap.flow_window_two, icon(activity, R.id.iv_accessiblity_two));
        Intent overlay = request(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 10011);

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, Activity.RESULT_OK, null);
        idle(1000);
        assertEquals(R.mipmap.flow_window_two, icon(activity, R.id.iv_flow_window_two));
        assertEquals("最后一步操作，允许省钱助手保持在后台运行，持续为您查找和领取优惠券💰", message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent background = request(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, 10013);

        shadowOf(activity).receiveResult(background, Activity.RESULT_CANCELED, null); // not allowed: asked again
        idle(1000);
        assertEquals("最后一步操作，允许省钱助手保持在后台运行，持续为您查找和领取优惠券💰", message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        background = request(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, 10013);
        allowBackground();
        shadowOf(activity).receiveResult(background, Activity.RESULT_OK, null);
        idle(1000);
        assertEquals("最后一步，防止因系统耗电管理机制，而结束APP进程。", message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        shadowOf(activity).receiveResult(request(activity, Intent.ACTION_POWER_USAGE_SUMMARY, 10014), Activity.RESULT_OK, null);
        idle(1000);
        assertEquals(R.mipmap.flow_window_two, icon(activity, R.id.iv_battery_two));
        assertEquals("省钱助手已开启,\n今后将会帮您持续省钱啦！", message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, events("onclick_ok"));
    }

    @Test
    public void onVivoTheBatteryStepFollowsTheBackgroundStep() {
        ShadowBuild.setBrand("vivo");
        grantAccessibility();
        ShadowSettings.setCanDrawOverlays(true);
        AccessibiltyPermissionActivity activity = open();
        assertEquals("后台运行和耗电管理", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        ((CheckBox) activity.findViewById(R.id.checkbox)).setChecked(true);
        activity.findViewById(R.id.rl_battery).performClick();
        assertEquals("允许省钱助手保持在后台运行，持续为您查找和领取优惠券💰", message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent background = request(activity, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, 10013);

        allowBackground();
        shadowOf(activity).receiveResult(background, Activity.RESULT_OK, null);
        assertEquals("最后一步，防止因系统耗电管理机制，而结束APP进程。", message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent battery = request(activity, Intent.ACTION_POWER_USAGE_SUMMARY, 10014);
        assertTrue(PreferenceHelper.getInstance().getBoolean("background_battery_hignt"));

        shadowOf(activity).receiveResult(battery, Activity.RESULT_OK, null);
        idle(1000);
        assertTrue(message(dialog()).startsWith("省钱助手已开启"));
    }

    @Test
    public void thinkAgainLeadsToExitDialogOrBackToTheGate() {
        AccessibiltyPermissionActivity activity = open();
        activity.findViewById(R.id.tv_my_think).performClick();
        assertEquals("真的放弃“ 省钱助手 ”帮您省钱吗？按原价在淘宝、京东购物，一年至少多花几千元呢", message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(message(dialog()).contains("服务协议"));
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);

        activity.findViewById(R.id.tv_my_think).performClick();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("虽然恋恋不舍，但您仍然可以在APP中再次开启“省钱助手”。", message(dialog()));
        assertFalse(activity.isFinishing());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, events("accessiblity_refuse_button"));
    }

    @Test
    public void agreementLinksAndDoubleBack() {
        AccessibiltyPermissionActivity activity = open();
        activity.findViewById(R.id.tv_service).performClick();
        assertEquals(ServiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_privacy).performClick();
        assertEquals(SeedingIntimityActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        assertEquals("再按返回键一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private SeedingAutoOpenActivity openGuide(String appName, boolean isRed) {
        RuntimeEnvironment.getApplication().getApplicationInfo().nonLocalizedLabel = appName;
        return Robolectric.buildActivity(SeedingAutoOpenActivity.class,
                new Intent(app, SeedingAutoOpenActivity.class).putExtra("isRed", isRed)).setup().get();
    }

    private static int tipColour(Activity activity) {
        Spanned tip = (Spanned) ((TextView) activity.findViewById(R.id.tv_step_one)).getText();
        return tip.getSpans(0, tip.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    private static int buttonColour(Activity activity) {
        return ((GradientDrawable) activity.findViewById(R.id.tv_open).getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void autoStartGuideColoursStepsAnimationsAndTap() {
        SeedingAutoOpenActivity green = openGuide("步道乐跑", true);
        assertEquals(0xFF3ECDA1, tipColour(green));
        assertEquals(0xFF3ECDA1, buttonColour(green));
        assertEquals("在当前页打开“自启动”和“悬浮窗”", ((TextView) green.findViewById(R.id.tv_step_one)).getText().toString());
        SwitchOnAnimView anim = green.findViewById(R.id.click_flow_anim_view);
        idle(400);
        assertFalse(anim.isRunning());
        idle(100);
        assertTrue(anim.isRunning());
        assertTrue(((SwitchOnAnimView) green.findViewById(R.id.click_on_anim_view)).isRunning());
        green.findViewById(R.id.container).performClick();
        assertTrue(green.isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        SeedingAutoOpenActivity red = openGuide("步道乐跑", false);
        assertEquals(0xFFFD5439, tipColour(red));
        assertEquals(0xFFFD5439, buttonColour(red));
        assertEquals("在当前页打开“自启动”", ((TextView) red.findViewById(R.id.tv_step_one)).getText().toString());
        assertEquals(View.GONE, red.findViewById(R.id.rl_flow).getVisibility());
    }
}
