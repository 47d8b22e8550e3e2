/*
 * Drives the running screens end to end under Robolectric against a local run API server, checking
 * the labels, map drawing, dialogs, services and uploads they produce. Setup signs user 7 in,
 * grants the permissions, enables GPS and adds a step detector. It also points the HTTP client at
 * the server and clears the shared run holder, so no test sees another's run. Most tests open
 * SportsActivity with a settings map through open or startRun. They feed GPS fixes a second apart
 * with at, and step events with steps. They then read the activity's views, the latest dialog,
 * RunDataHolder, the stored RunRecord list or the server's recorded uploads.
 */
package com.ixrinia.student.v2.ui;

import static com.ixrinia.student.run.app.backup.RunRecordScreensTest.await;
import static com.ixrinia.student.run.app.IndoorRunTest.click;
import static com.ixrinia.student.run.app.IndoorRunTest.findText;
import static com.ixrinia.student.run.app.IndoorRunTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.ixrinia.base.v2.data.ParcelableMap;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.face.FaceLivenessExpActivity;
import com.ixrinia.student.run.app.utils.DateUtil;
import com.ixrinia.student.v2.data.RunDataHolder;
import com.ixrinia.student.v2.ui.service.LocationService;
import com.ixrinia.student.v2.ui.record.RecordListActivity;
import com.ixrinia.student.v2.ui.set.SportsSetActivity;
import com.ixrinia.student.v2.ui.step.StepService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.bluemobi.dylan.http.Http;
import runrecord.RunRecord;
import server.RunApiServer;

@RunWith(RobolectricTestRunner.class)
public class SportsRunTest {
    /**
     * Restarted per test; the failed-upload test stops it and assigns a fresh one, which the After
     * method then stops.
     */
    RunApiServer server;
    Application app;
    /**
     * Step-detector sensor registered with the shadow SensorManager; steps() sends events from it,
     * so the same instance must be used.
     */
    Sensor detector;
    /**
     * Controller and activity of the run screen opened most recently by open(); tests that open a
     * second run overwrite both.
     */
    ActivityController<SportsActivity> controller;
    Activity run;

    @Before
    public void signInAndStartServer() throws Exception {
        server = RunApiServer.start();
        Http.changeBaseUrl(server.url());
        app = RuntimeEnvironment.getApplication();
        // The run screens read the signed-in user from this preference; records saved in the
        // restore test use the same id "7".
        app.getSharedPreferences("login_user", Context.MODE_PRIVATE).edit().putString("userId", "7").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(detector);
        // RunDataHolder is a process-wide singleton, so earlier tests' track, points and face
        // counts would leak in without this.
        RunDataHolder.INSTANCE.clear();
        // Sounds play as hour-long media (the shadow player knows none; a short looping one spins).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theSportsHomeOpensTheRunOnTheServersSettings() {
        // Settings for type 1 returned by the server; the notice text and clock flag are asserted
        // on the run screen below.
        server.sportsSet(1).put("context", "请保持定位开启");
        server.sportsSet(1).put("isClock", 1);
        SportsHomeActivity home = home();
        home.findViewById(R.id.bt_sunshine).performClick();
        throughTheCountdown(home);

        assertEquals("阳光跑步中", ((Toolbar) run.findViewById(R.id.title_layout)).getTitle().toString());
        assertEquals("请保持定位开启", text(R.id.tv_notice));
        // isClock set to 1 shows the clock view; the restored run, whose settings carry no
        // isClock, expects it hidden.
        assertEquals(View.VISIBLE, run.findViewById(R.id.tv_clock).getVisibility());
        shadowOf(run).clickMenuItem(R.id.set);
        assertEquals(SportsSetActivity.class.getName(), shadowOf(run).getNextStartedActivity().getComponent().getClassName());
        // A run screen started without settings, or with settings whose identify is blank, is
        // expected to finish immediately.
        assertTrue(Robolectric.buildActivity(SportsActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(SportsActivity.class, sportsSet(settings("", 1))).setup().get().isFinishing());
    }

    @Test
    public void anAbnormalRunResumedFromTheSportsHomeRestoresItsSavedRecord() {
        RunRecord record = new RunRecord();
        record.setUserId("7");
        record.setIdentify("run-5");
        record.setRunType(1);
        record.setDuration(65_000);
        record.setDistance(1230);
        record.setSteps("[120,80]");
        record.setSportsSet("{\"identify\":\"run-5\",\"runType\":1,\"context\":\"请保持定位开启\"}");
        // Two fixes 0.001° of latitude apart, so the restored track has exactly two points for the
        // polyline asserted below.
        record.setTrack("[{\"latitude\":30.0,\"longitude\":120.0,\"speed\":2.5,\"puase\":false},"
                + "{\"latitude\":30.001,\"longitude\":120.0,\"speed\":2.5,\"puase\":false}]");
        RunRecord.Companion.save(record);
        SportsHomeActivity home = home();
        // The saved unfinished record makes the home offer to resume it; clicking that option
        // leads through the usual countdown.
        await(() -> texts(ShadowDialog.getLatestDialog()).contains("恢复继续跑步"));
        click(ShadowDialog.getLatestDialog(), "恢复继续跑步");
        throughTheCountdown(home);

        assertEquals(View.GONE, run.findViewById(R.id.tv_clock).getVisibility());
        // Restored values come from the record: steps 120 + 80 = 200, duration 65 000 ms =
        // 00:01:05, distance 1230 m = 1.23 km.
        assertEquals("200", text(R.id.tv_step));
        assertEquals("00:01:05", text(R.id.tv_time));
        assertEquals("1.23", text(R.id.tv_distance));
        assertEquals(R.mipmap.ic_marker_start, map().getMarkers().get(0).getOptions().getIcon().getResourceId());
        assertEquals(2, map().getPolylines().get(0).getOptions().getPoints().size());
    }

    @Test
    public void locationsBecomeLiveValuesAndTheFirstStartsTheStepService() {
        open(sportsSet(settings("run-1", 2)));
        // The activity only asks for the location service to start; Robolectric does not run it,
        // so it is built and started here by hand.
        LocationService location = Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        assertEquals(LocationService.NOTIFICATION_ID, shadowOf(location).getLastForegroundNotificationId());
        // The first fix is expected to switch the GPS indicator to strong and, only then, request
        // the step service.
        at(30.0, 120.0, 3f);
        assertEquals("GPS信号良好", text(R.id.tv_gps_tips));
        assertEquals(R.mipmap.ic_gps_strong, shadowOf(((ImageView) run.findViewById(R.id.iv_gps_state)).getDrawable()).getCreatedFromResId());
        Intent step = shadowOf(app).getNextStartedService();
        assertEquals(StepService.class.getName(), step.getComponent().getClassName());
        StepService steps = Robolectric.buildService(StepService.class, step).create().startCommand(0, 1).get();
        assertEquals(LocationService.NOTIFICATION_ID, shadowOf(steps).getLastForegroundNotificationId());
        steps(3);
        // Two seconds after the first fix, plus the one second at() idles, give the 00:00:03
        // elapsed time asserted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        at(30.001, 120.0, 3f);
        assertEquals("3", text(R.id.tv_step));
        // 0.001° of latitude is about 111 m, shown as 0.11 km; speed 3 m/s gives 3 × 3.6 = 10.80
        // km/h and 1000 / 3 ≈ 333 s per km, i.e. 5'33".
        assertEquals("0.11", text(R.id.tv_distance));
        assertEquals("10.80", text(R.id.tv_speed));
        assertEquals("5'33\"", text(R.id.tv_peisu));
        assertEquals("00:00:03", text(R.id.tv_time));

        // Destroying the run screen is expected to stop both services, location first, and empty
        // the shared track.
        controller.destroy();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(StepService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(RunDataHolder.INSTANCE.getTrackPoints().isEmpty());
    }

    @Test
    public void trackDrawsSpeedColouredAndDottedPausedLinesAndFollowsTheRunner() {
        startRun(settings("run-2", 1));
        // The first two fixes form one segment, coloured per point from the speeds 0 and 3.5.
        at(30.0, 120.0, 0f);
        at(30.001, 120.0, 3.5f);
        // The fix at 30.002 arrives while paused and is expected to join the previous point by a
        // dotted line in the divider colour; the fix at 30.003 after resuming starts a third line.
        longPressStop();
        at(30.002, 120.0, 3.5f);
        click(ShadowDialog.getLatestDialog(), "继续");
        at(30.003, 120.0, 1.5f);
        List<Polyline> lines = map().getPolylines();
        assertEquals(3, lines.size());
        assertEquals(Arrays.asList(DateUtil.getSpeedColor(run, 0f), DateUtil.getSpeedColor(run, 3.5f)), lines.get(0).getOptions().getColorValues());
        assertTrue(lines.get(1).getOptions().isDottedLine());
        assertEquals(run.getColor(R.color.cardDivider), lines.get(1).getOptions().getColor());
        assertEquals(Arrays.asList(new LatLng(30.002, 120.0), new LatLng(30.003, 120.0)), lines.get(2).getOptions().getPoints());
        assertEquals(Collections.singletonList(DateUtil.getSpeedColor(run, 1.5f)), lines.get(2).getOptions().getColorValues());

        MapView view = run.findViewById(R.id.m_map_view);
        // Touching the map is expected to stop it following the runner, so the next fix leaves the
        // camera where it was; pausing and resuming the activity turns following back on.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        at(30.0025, 120.0, 2f);
        assertFalse(centred(view, new LatLng(30.0025, 120.0)));
        controller.pause().resume();
        assertTrue(centred(view, new LatLng(30.0025, 120.0)));
    }

    @Test
    public void midRunFaceCheckIsAskedAgainOnFailureAndCountedOnSuccessButInvalidWhenDoneTooFar() {
        Map<String, Object> set = settings("run-3", 1);
        // One mid-run face check at 0.1 km. The two fixes below cover about 0.11 km, so the check
        // triggers, pausing the run, vibrating for 2000 ms and speaking the prompt.
        set.put("middleFaces", Collections.singletonList(0.1));
        // faceDistanceOut 0.05 appears in the prompt as 50; the runner then moves about 111 m
        // while the run is paused.
        set.put("faceDistanceOut", 0.05);
        startRun(set);
        at(30.0, 120.0, 3f);
        at(30.001, 120.0, 3f);
        String ask = "跑步已暂停，请在50米范围内进行人脸识别！";
        assertEquals(2000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow TTS never initialises itself; firing onInit lets the queued prompt be spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(ask, shadowOf(tts).getLastSpokenText());
        // A cancelled face activity is expected to ask again; the fix taken while paused must not
        // add distance, which stays 0.11.
        faceCheck(ask, "2", Activity.RESULT_CANCELED);
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(ask));
        at(30.002, 120.0, 3f);
        assertEquals("0.11", text(R.id.tv_distance));
        faceCheck(ask, "2", Activity.RESULT_OK);
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("人脸识别成功，请继续跑步"));
        // Success counts the check, but since the runner moved beyond the allowed distance before
        // doing it, the run is expected to be invalid.
        assertEquals(1, (int) RunDataHolder.INSTANCE.getFaceCount().getValue());
        assertFalse(RunDataHolder.INSTANCE.getRunValid().getValue());
    }

    @Test
    public void aMustPassPointEnteredTwiceIsPassedOnce() {
        Map<String, Object> set = settings("run-4", 1);
        // Point at latitude 30.0, longitude 120.002 with a 30 m radius; 0.002° of longitude there
        // is roughly 190 m, so fixes alternate between well outside and exactly on it.
        set.put("list", Collections.singletonList(point("9", 120.002, "东门")));
        startRun(set);
        assertEquals("必经点：东门", map().getMarkers().get(0).getTitle());
        at(30.0, 120.0, 3f);
        at(30.0, 120.002, 3f);
        at(30.0, 120.0, 3f);
        at(30.0, 120.002, 3f);
        assertEquals(1, RunDataHolder.INSTANCE.getPassPoints().size());
        assertEquals("东门", RunDataHolder.INSTANCE.getPassPoints().get(0).get("content"));
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("你已经通过必经点:东门"));
        // Every marker must have left the normal must-pass icon, and exactly one must show the
        // passed icon.
        int passed = 0;
        for (Marker marker : map().getMarkers()) {
            assertNotEquals(R.mipmap.img_point_must_normal, marker.getOptions().getIcon().getResourceId());
            passed += marker.getOptions().getIcon().getResourceId() == R.mipmap.img_point_must_pass ? 1 : 0;
        }
        assertEquals(1, passed);
    }

    @Test
    public void finishListsTheMustPassPointsNotPassed() {
        Map<String, Object> set = settings("run-6", 1);
        // Both points lie east of anywhere this test reaches, so finishing reports both as not
        // passed.
        set.put("list", Arrays.asList(point("1", 120.01, "东门"), point("2", 120.02, "西门")));
        startRun(set);
        longPressStop();
        click(ShadowDialog.getLatestDialog(), "结束");
        String shown = texts(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains("本次需通过2个必经点\n您已经通过0个必经点\n您还未通过\n必经点:东门\n必经点:西门"));
        // Confirming that report must leave the run going and send nothing to the server.
        click(ShadowDialog.getLatestDialog(), "确定");
        assertFalse(RunDataHolder.INSTANCE.isStopping());
        assertTrue(server.uploads().isEmpty());
    }

    @Test
    public void finishWithEndFaceCheckStopsTheServicesUploadsAndReturnsHome() {
        Map<String, Object> set = settings("run-7", 1);
        set.put("isEndFace", 1);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created; the last one created while starting the run is
        // expected to be the looping silent player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        LocationService location = startRun(set);
        MediaPlayer silent = players.get(players.size() - 1);
        assertTrue(silent.isLooping());
        at(30.0, 120.0, 3f);
        at(30.001, 120.0, 3f);
        longPressStop();
        click(ShadowDialog.getLatestDialog(), "结束");
        String ask = "跑步结束前，请先进行人脸识别";
        // Type "3" is the end-of-run face check; a cancel is expected to ask again, and a success
        // to finish the run.
        faceCheck(ask, "3", Activity.RESULT_CANCELED);
        faceCheck(ask, "3", Activity.RESULT_OK);
        // Runs the service's own destroy path, after which both services must appear as stopped,
        // in this order.
        location.onDestroy();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(StepService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("上传成功", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // The silent player must have been released by the end of the run.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(silent).getState());
        Map<String, String> upload = server.uploads().get(0);
        assertEquals("run-7", upload.get("identify"));
        // uploadType "0" is a normal finish; the cancelled free run in the back-press test expects
        // "1".
        assertEquals("0", upload.get("uploadType"));
        assertEquals("0.11", upload.get("formatSportRange"));
        assertReturnedHome();
        // A successful upload is expected to leave no locally stored record.
        assertEquals("[]", JSON.toJSONString(RunRecord.Companion.all()));
    }

    @Test
    public void aFailedUploadIsKeptLocallyAndTheRecordListUploadsItWithItsTrack() throws Exception {
        startRun(settings("run-8", 1));
        at(30.0, 120.0, 3f);
        at(30.001, 120.0, 3f);
        // With the server down the upload fails, and the finished run must be kept locally and
        // reported in a dialog.
        server.stop();
        longPressStop();
        click(ShadowDialog.getLatestDialog(), "结束");
        await(() -> texts(ShadowDialog.getLatestDialog()).contains("提交异常，已为您暂存本地"));
        RunRecord kept = RunRecord.Companion.all().get(0);
        assertTrue(kept.getFinished());
        click(ShadowDialog.getLatestDialog(), "确定");
        assertReturnedHome();

        server = RunApiServer.start();
        Http.changeBaseUrl(server.url());
        // A new server takes the place of the stopped one; the record list for sports type 1 must
        // offer to upload the kept record.
        Activity list = Robolectric.buildActivity(RecordListActivity.class, new Intent().putExtra("sportsType", 1)).setup().get();
        // Laid out on every poll so rows added after the list's first layout are measured and
        // placed before the search.
        await(() -> findText(layOut(list), "立即上传") != null);
        findText(list.getWindow().getDecorView(), "立即上传").performClick();
        await(() -> server.uploads().size() == 1);
        Map<String, String> upload = server.uploads().get(0);
        assertEquals("run-8", upload.get("identify"));
        assertEquals(2, JSON.parseArray(upload.get("latLngList")).size());
        // The upload built from the stored record must reuse its track and derived speed and pace,
        // and it sends an empty passed-point list.
        assertEquals(kept.getTrack(), upload.get("latLngList"));
        assertEquals(kept.avgSpeed(), upload.get("avgSpeed"));
        assertEquals(kept.pace(), upload.get("speed"));
        assertEquals("[]", upload.get("okPointList"));
        await(() -> RunRecord.Companion.all().isEmpty());
    }

    @Test
    public void backCancelsAFreeRunAndShowsTheCancelsLeftOtherwise() {
        // runType 0 is cancelled directly after one confirmation and uploaded as type "1".
        startRun(settings("run-9", 0));
        run.onBackPressed();
        click(ShadowDialog.getLatestDialog(), "确定");
        await(() -> server.uploads().size() == 1);
        assertEquals("1", server.uploads().get(0).get("uploadType"));
        controller.destroy();

        startRun(settings("run-10", 1));
        run.onBackPressed();
        // For runType 1 the dialog must show the surplusNum of 3 as the cancels left, and choosing
        // cancel keeps the run going.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("确定要取消本次跑步吗|今天剩余可取消次数3次"));
        click(ShadowDialog.getLatestDialog(), "取消");
        assertFalse(RunDataHolder.INSTANCE.isStopping());
    }

    /**
     * Minimal run settings: surplusNum sets the cancels left, and the context text is what open()
     * expects in the opening notice dialog.
     */
    private static Map<String, Object> settings(String identify, int runType) {
        Map<String, Object> set = new HashMap<>();
        set.put("identify", identify);
        set.put("runType", runType);
        set.put("context", "请保持定位开启");
        set.put("surplusNum", 3);
        return set;
    }

    /**
     * Must-pass point at latitude 30.0 with a 30 m pass radius; only its longitude varies between
     * tests.
     */
    private static Map<String, Object> point(String id, double longitude, String content) {
        Map<String, Object> point = new HashMap<>();
        point.put("id", id);
        point.put("latitude", 30.0);
        point.put("longitude", longitude);
        point.put("okRadius", 30);
        point.put("content", content);
        return point;
    }

    /**
     * Settings travel under the "sportsSet" extra wrapped in ParcelableMap.
     */
    private static Intent sportsSet(Map<String, Object> set) {
        return new Intent().putExtra("sportsSet", new ParcelableMap(set));
    }

    private SportsHomeActivity home() {
        // Coarse location and the battery-optimisation exemption are granted so the home does not
        // stop to ask for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        SportsHomeActivity home = Robolectric.buildActivity(SportsHomeActivity.class).setup().get();
        // Waits until the home has filled its record counter from the server, i.e. its startup
        // requests have finished.
        await(() -> ((TextView) home.findViewById(R.id.tv_sunshine_record)).getText().toString().contains("次"));
        return home;
    }

    /** The home's next screen is the description: its start button, then the countdown opens the run. */
    private void throughTheCountdown(Activity home) {
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity description = Robolectric.buildActivity(SportsDescriptionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        description.findViewById(R.id.bt_start).performClick();
        Activity countDown = Robolectric.buildActivity(SportsCountDownActivity.class, shadowOf(description).getNextStartedActivity()).setup().get();
        // Four seconds of main-looper time let the countdown run out and start the run screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        open(shadowOf(countDown).getNextStartedActivity());
    }

    /**
     * Sizes the decor view to 720×1280, so views have real widths and heights; centred() and
     * findText rely on this.
     */
    private static View layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        return decor;
    }

    private void open(Intent intent) {
        // The class is set explicitly so intents taken from other screens or built from bare
        // extras all open SportsActivity.
        controller = Robolectric.buildActivity(SportsActivity.class, intent.setClass(app, SportsActivity.class)).setup();
        run = controller.get();
        layOut(run);
        shadowOf(Looper.getMainLooper()).idle();
        // Every run screen first shows a notice dialog with the settings' context text; dismissing
        // it keeps later getLatestDialog calls on new dialogs.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("请保持定位开启"));
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * Opens the run screen and starts the location service it requested, returning it so a test
     * can destroy it itself.
     */
    private LocationService startRun(Map<String, Object> set) {
        open(sportsSet(set));
        return Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    /** A GPS fix a second after the last one. */
    private void at(double latitude, double longitude, float speed) {
        // Idling first spaces consecutive fixes by one second of clock time, which the
        // elapsed-time and speed values depend on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        // Fixed 10 m accuracy; time and elapsed-realtime stamps come from the same advanced clock.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each event carries value 1, one step per event.
     */
    private void steps(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(detector).setValues(new float[]{1f}).build());
        }
    }

    /**
     * Expects the prompt dialog, confirms it, checks that the face activity was started for a
     * result with the given type, and returns resultCode to the run screen.
     */
    private void faceCheck(String prompt, String type, int resultCode) {
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(prompt));
        click(ShadowDialog.getLatestDialog(), "确定");
        Intent face = shadowOf(run).getNextStartedActivityForResult().intent;
        assertEquals(FaceLivenessExpActivity.class.getName(), face.getComponent().getClassName());
        assertEquals(type, face.getStringExtra("type"));
        shadowOf(run).receiveResult(face, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds the stop button for 2.5 s before releasing, enough for the long press to bring up the
     * end-run confirmation.
     */
    private void longPressStop() {
        View stop = run.findViewById(R.id.bt_stop);
        stop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        stop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("提示|确定要结束跑步吗？"));
    }

    private void assertReturnedHome() {
        Intent home = shadowOf(run).getNextStartedActivity();
        assertEquals(SportsHomeActivity.class.getName(), home.getComponent().getClassName());
        // Masks the flags so only CLEAR_TOP is checked; other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(run.isFinishing());
    }

    private AMap map() {
        return ((MapView) run.findViewById(R.id.m_map_view)).getMap();
    }

    /**
     * True when the point projects to within one pixel of the map view's centre, i.e. the camera
     * follows it.
     */
    private boolean centred(View view, LatLng point) {
        Point p = map().getProjection().toScreenLocation(point);
        return Math.abs(p.x - view.getWidth() / 2) <= 1 && Math.abs(p.y - view.getHeight() / 2) <= 1;
    }

    private String text(int id) {
        return ((TextView) run.findViewById(id)).getText().toString();
    }
}
