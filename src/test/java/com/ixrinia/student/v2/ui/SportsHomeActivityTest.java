/*
 * Exercises the native sports home under Robolectric against a local RunApiServer: the per-type
 * record cards, the map's location layer, the chain of checks run before a sport starts, and the
 * description and countdown screens that follow. setUp stores userId 7 and turns GPS on. start
 * grants location, camera and storage and exempts the app from battery optimisation, so a test
 * meets only the prompts it sets up itself. Tests that save local RunRecords before start get the
 * upload or abnormal-end dialogs. clickInDialog finds dialogs by their message text, and settings
 * screens opened for a result are answered with receiveResult so the chain can check its condition
 * again.
 */
package com.ixrinia.student.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.ixrinia.base.v2.data.ParcelableMap;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.RunApi;
import com.ixrinia.student.v2.ui.record.RecordListActivity;
import com.ixrinia.student.v2.ui.set.PermissionSetActivity;
import com.ixrinia.student.v2.ui.service.LocationService;
import com.ixrinia.student.v2.ui.set.SportsSetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.bluemobi.dylan.http.Http;
import runrecord.RunRecord;
import server.RunApiServer;

@RunWith(RobolectricTestRunner.class)
public class SportsHomeActivityTest {
    /**
     * Both location permissions: start grants them, and the denial tests take them away.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * This is the action of the platform's permission-request screen; the denied-location test
     * expects it to be started after the hint toast.
     */
    private static final String PERMISSION_SCREEN = "android.content.pm.action.REQUEST_PERMISSIONS";
    private RunApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = RunApiServer.start();
        Http.changeBaseUrl(server.url());
        app = RuntimeEnvironment.getApplication();
        // GPS starts enabled, so only tests that switch it off meet the GPS dialog.
        app.getSharedPreferences("login_user", Context.MODE_PRIVATE).edit().putString("userId", "7").apply();
        shadowOf(location()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensWithTheMapAndTheServersCardsAndReloadsOnResumeAndRestart() {
        // A type 1 upload of 2.61 km shows on the sunshine card, while the morning card stays at 0
        // times and 0.00 km, with two decimals.
        upload(1, "2.61");
        ActivityController<SportsHomeActivity> controller = Robolectric.buildActivity(SportsHomeActivity.class).setup();
        SportsHomeActivity home = controller.get();
        // The cards fill in from the network, so the test waits for the count before reading exact
        // text.
        await(() -> text(home, R.id.tv_sunshine_record).contains("1次"));
        assertEquals("阳光跑步：1次  2.61公里", text(home, R.id.tv_sunshine_record));
        assertEquals("早操跑步：0次  0.00公里", text(home, R.id.tv_morning_record));
        MapView map = home.findViewById(R.id.map);
        // The location layer uses the app's own marker icon and is switched on.
        assertEquals(R.mipmap.location_marker, map.getMap().getMyLocationStyle().getMyLocationIcon().getResourceId());
        assertTrue(map.getMap().isMyLocationEnabled());

        // This test builds the controller itself instead of calling start, so location was never
        // granted and the home screen asks for both permissions; denying both gives the
        // no-location toast.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(LOCATION.length, asked.requestedPermissions.length);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("你拒绝了定位权限无法定位", ShadowToast.getTextOfLatestToast());

        // A notification posted under LocationService's id must be cleared on resume, and the
        // location and step services must be stopped, location first.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(LocationService.NOTIFICATION_ID, new Notification());
        controller.pause().resume();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("com.ixrinia.student.v2.ui.service.LocationService", shadowOf(home).getNextStoppedService().getComponent().getClassName());
        assertEquals("com.ixrinia.student.v2.ui.step.StepService", shadowOf(home).getNextStoppedService().getComponent().getClassName());

        // The menu flag is turned off and a type 2 record is added before a full stop and restart,
        // which checks that both the cards and the menu settings are fetched again.
        server.menuSet().put("isShowFreedom", 0);
        upload(2, "1.50");
        controller.pause().stop().restart().start().resume();
        await(() -> text(home, R.id.tv_morning_record).contains("1次"));
        // With isShowFreedom set to 0, both the freedom button and its card are hidden.
        assertEquals(View.GONE, home.findViewById(R.id.bt_freedom).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tv_freedom_record).getVisibility());
    }

    @Test
    public void aRecordLineOpensTheRecordListOfItsType() {
        SportsHomeActivity home = open();
        // The morning card opens the record list filtered to sportsType 2, the same type that the
        // morning uploads in the first test use.
        home.findViewById(R.id.tv_morning_record).performClick();
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(RecordListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(2, list.getIntExtra("sportsType", -1));
    }

    @Test
    public void menuSetOpensTheSettingsAndThePermissionLinkItsScreen() {
        SportsHomeActivity home = open();
        // clickMenuItem returns true only when the menu item was handled.
        assertTrue(shadowOf(home).clickMenuItem(R.id.set));
        assertEquals(SportsSetActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.tv_permission_set).performClick();
        assertEquals(PermissionSetActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theChainChecksEachSettingAgainOnReturnThenAsksForTheFaceCheck() {
        // GPS off, notifications off and power saving on each add a step to the chain, and
        // isStartFace 1 on the type 1 settings adds the face check at the end.
        shadowOf(location()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        shadowOf(power()).setIsPowerSaveMode(true);
        server.sportsSet(1).put("isStartFace", 1);
        SportsHomeActivity home = open();
        // These are set after open(), because start grants the camera and the battery exemption
        // for every test.
        shadowOf(power()).setIgnoringBatteryOptimizations("com.ixrinia.student", false);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        home.findViewById(R.id.bt_sunshine).performClick();

        // A cancelled return with GPS still off shows the GPS dialog again; the chain moves on
        // only once the provider is actually enabled, whatever the result code says.
        Intent gps = settingsAfter(home, "GPS未开启", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        shadowOf(home).receiveResult(gps, Activity.RESULT_CANCELED, null);
        gps = settingsAfter(home, "GPS未开启", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        shadowOf(location()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(home).receiveResult(gps, Activity.RESULT_CANCELED, null);

        // Once notifications are enabled, the next return moves on to the power-saving step.
        Intent notice = settingsAfter(home, "允许体适能推送通知未开启", Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        shadowOf(home).receiveResult(notice, Activity.RESULT_CANCELED, null);

        // Turning power saving off lets the chain reach the battery-exemption step.
        Intent saver = settingsAfter(home, "请勿开启省电模式", Settings.ACTION_BATTERY_SAVER_SETTINGS);
        shadowOf(power()).setIsPowerSaveMode(false);
        shadowOf(home).receiveResult(saver, Activity.RESULT_CANCELED, null);

        // The battery exemption request starts without a dialog and carries this package's URI as
        // its data.
        Intent battery = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.ixrinia.student", battery.getDataString());
        shadowOf(power()).setIgnoringBatteryOptimizations("com.ixrinia.student", true);
        shadowOf(home).receiveResult(battery, Activity.RESULT_CANCELED, null);

        // After the user agrees to the face check, the camera is the first permission requested.
        clickInDialog("阳光跑步开始前，请先进行人脸识别", "确定");
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // With every check passed, the description screen opens with settings whose identify
        // starts with run- and whose runType is 1, the sunshine type.
        Intent description = shadowOf(home).getNextStartedActivity();
        assertEquals(SportsDescriptionActivity.class.getName(), description.getComponent().getClassName());
        Map<String, Object> set = description.<ParcelableMap>getParcelableExtra("sportsSet").getMap();
        assertTrue(set.get("identify").toString().startsWith("run-"));
        assertEquals(1, ((Number) set.get("runType")).intValue());
    }

    @Test
    public void decliningAStepOrAPermissionEndsTheChain() {
        shadowOf(location()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SportsHomeActivity home = open();
        // Cancelling the GPS dialog closes it and starts nothing, so the chain ends there.
        home.findViewById(R.id.bt_morning).performClick();
        clickInDialog("GPS未开启", "取消");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());

        // With location denied, tapping the button again leads to a permission request, which is
        // awaited because it may come from posted work.
        shadowOf(app).denyPermissions(LOCATION);
        home.findViewById(R.id.bt_morning).performClick();
        await(() -> shadowOf(home).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // After the denial the run permission hint is shown and the permission screen starts, and
        // nothing else is started.
        assertEquals(home.getString(R.string.run_permission_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(PERMISSION_SCREEN, shadowOf(home).getNextStartedActivity().getAction());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aNoPromptUserGoesStraightToTheCountdown() {
        // isNoPrompt skips the description screen.
        app.getSharedPreferences("login_user", Context.MODE_PRIVATE).edit().putBoolean("isNoPrompt", true).apply();
        SportsHomeActivity home = open();
        home.findViewById(R.id.bt_freedom).performClick();
        // peek leaves the intent queued, so getNextStartedActivity can still read it.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent countdown = shadowOf(home).getNextStartedActivity();
        assertEquals(SportsCountDownActivity.class.getName(), countdown.getComponent().getClassName());
        // Freedom runs carry runType 0.
        assertEquals(0, ((Number) countdown.<ParcelableMap>getParcelableExtra("sportsSet").getMap().get("runType")).intValue());
    }

    @Test
    public void theDescriptionShowsTheNoticeAndTheCountdownOpensTheRun() {
        // context holds the notice text the description must show, and identify is checked later
        // to follow the same settings through.
        Map<String, Object> set = new HashMap<>();
        set.put("identify", "run-9");
        set.put("runType", 2);
        set.put("context", "请沿操场跑道跑步");
        Intent intent = new Intent(app, SportsDescriptionActivity.class).putExtra("sportsSet", new ParcelableMap(set));
        SportsDescriptionActivity description = Robolectric.buildActivity(SportsDescriptionActivity.class, intent).setup().get();
        assertEquals("请沿操场跑道跑步", text(description, R.id.tv_notice));
        description.findViewById(R.id.bt_start).performClick();
        Intent next = shadowOf(description).getNextStartedActivity();
        assertEquals(SportsCountDownActivity.class.getName(), next.getComponent().getClassName());

        SportsCountDownActivity countdown = Robolectric.buildActivity(SportsCountDownActivity.class, next).setup().get();
        // The count starts at 3; after three seconds of looper time the run screen starts with the
        // same settings and the countdown closes.
        assertEquals("3", text(countdown, R.id.tv_count));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent run = shadowOf(countdown).getNextStartedActivity();
        assertEquals(SportsActivity.class.getName(), run.getComponent().getClassName());
        assertEquals("run-9", run.<ParcelableMap>getParcelableExtra("sportsSet").getMap().get("identify"));
        assertTrue(countdown.isFinishing());
    }

    @Test
    public void localRecordsAskToUploadNowInTheListOrKeepThem() {
        // Two finished records are still held locally, and the prompt states that count.
        save("run-a", true, "{}");
        save("run-b", true, "{}");
        ActivityController<SportsHomeActivity> controller = start();
        clickInDialog("系统检测到您还有2条跑步记录在本地暂存,是否上传？", "现在上传");
        assertEquals(RecordListActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming shows the prompt again, so the second choice can be tested on the
        // same activity.
        controller.pause().resume();
        clickInDialog("系统检测到您还有2条跑步记录在本地暂存,是否上传？", "暂存本地");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void anAbnormalRecordResumesWithItsSettingsOrIsEndedAndUploaded() {
        // The unfinished record keeps its sports settings as JSON, here type 1 without the face
        // check.
        save("run-old", false, "{\"identify\":\"run-old\",\"runType\":1,\"isStartFace\":0}");
        SportsHomeActivity home = open();
        // This is a substring match; the full message also carries the type name in front.
        clickInDialog("记录异常结束", "恢复继续跑步");
        Intent description = shadowOf(home).getNextStartedActivity();
        assertEquals("run-old", description.<ParcelableMap>getParcelableExtra("sportsSet").getMap().get("identify"));

        // A second home screen meets the same record and ends it instead; the longer message text
        // checks the type 1 prefix.
        open();
        clickInDialog("阳光跑步记录异常结束", "结束并上传");
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("run-old", server.uploads().get(0).get("identify"));
        // formatSportRange is the saved distance in kilometres: 1200 m / 1000 = 1.20.
        assertEquals("1.20", server.uploads().get(0).get("formatSportRange"));
        // Ending and uploading removes the local record.
        assertTrue(RunRecord.Companion.all().isEmpty());
    }

    /**
     * Saves a local record for user 7 of type 1, covering 1200 m over 600000 ms (ten minutes);
     * finished selects between the upload prompt and the abnormal-end prompt.
     */
    private void save(String identify, boolean finished, String sportsSet) {
        RunRecord record = new RunRecord();
        record.setUserId("7");
        record.setIdentify(identify);
        record.setRunType(1);
        record.setStartTime(1700000000000L);
        record.setDistance(1200);
        record.setDuration(600000);
        record.setFinished(finished);
        record.setSportsSet(sportsSet);
        RunRecord.Companion.save(record);
    }

    private SportsHomeActivity open() {
        return start().get();
    }

    /**
     * Grants every permission and the battery exemption first so the screen opens without those
     * prompts, then waits until either the morning card has been filled or a dialog has been
     * shown.
     */
    private ActivityController<SportsHomeActivity> start() {
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(power()).setIgnoringBatteryOptimizations("com.ixrinia.student", true);
        ActivityController<SportsHomeActivity> controller = Robolectric.buildActivity(SportsHomeActivity.class).setup();
        await(() -> text(controller.get(), R.id.tv_morning_record).contains("0次") || ShadowDialog.getLatestDialog() != null);
        return controller;
    }

    /**
     * Uploads one record of the given type with a fixed time string and distance; runType is also
     * passed in the third position, and fields the cards do not read are null.
     */
    private void upload(int runType, String km) {
        Http.getApiService(RunApi.class).uploadRunData("7", runType, runType, 1L, null, "u" + runType, "00:10:00", km,
                null, null, null, null, null, null, null, null, "[]", "0", 0).blockingFirst();
    }

    /** The dialog showing this message: clicks its button. Then returns the settings screen it opened. */
    private Intent settingsAfter(Activity home, String message, String action) {
        clickInDialog(message, "确定");
        // The screen was started for a result, so the test can answer it with receiveResult.
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(action, settings.getAction());
        return settings;
    }

    /**
     * Waits for a showing dialog whose text contains the message, then clicks the view whose text
     * equals the button label exactly, so a message that happens to contain the button's words is
     * not clicked instead.
     */
    private void clickInDialog(String message, String button) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message, false) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = find(dialog.getWindow().getDecorView(), button, true);
        assertNotNull(button, view);
        view.performClick();
        // Runs the work the click posted before the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PowerManager power() {
        return (PowerManager) app.getSystemService(Context.POWER_SERVICE);
    }

    private LocationManager location() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Searches the same way as RunRecordScreensTest.find, but matches the shown text either
     * exactly or as a substring.
     */
    private static View find(View view, String text, boolean exact) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text)) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Makes up to 300 tries of 20 ms each; idle() runs only tasks already due without moving the
     * looper clock, and no extra settling time follows.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
