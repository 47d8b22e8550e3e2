/*
 * Exercises the indoor run counted by steps, from the start screen to the run screen and on to
 * upload. The run screen is bound to a StepService built by hand, and steps arrive as
 * step-detector sensor events sent through the shadow SensorManager. A run ends with a long press
 * on stop and a confirm dialog. Its upload goes to a local RunApiServer, and progress or failures
 * are kept in SQLite tables, which the tests query directly. The class also holds the shared
 * helpers signInAndStart, text, texts, click and findText, which RunUploadScreensTest reuses.
 */
package com.ixrinia.student.run.app;

import static com.ixrinia.student.run.app.backup.RunRecordScreensTest.await;
import static com.ixrinia.student.run.app.backup.RunRecordScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrinia.student.R;
import com.ixrinia.student.run.app.backup.RunRecordDetailActivity;
import com.ixrinia.student.run.app.offline.RunDataDB;
import com.ixrinia.student.run.app.offline.RunExceptionDataDB;
import com.ixrinia.student.run.app.set.RunSettingActivity;
import com.ixrinia.student.run.app.step.service.StepService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import cn.bluemobi.dylan.base.utils.AppManager;
import cn.bluemobi.dylan.http.Http;
import cn.bluemobi.dylan.sqlitelibrary.SQLiteManager;
import server.RunApiServer;

@RunWith(RobolectricTestRunner.class)
public class IndoorRunTest {
    /**
     * Settings JSON for a run resumed from a stored row. Its runType 4 and surplusNum 2 are what
     * the resume test sees in the detail intent and the back dialog.
     */
    static final String SETTINGS = "{\"context\":\"按步数计成绩\",\"identify\":\"run-9\",\"runType\":4,\"surplusNum\":2}";
    RunApiServer server;
    /**
     * Set by openRun each time a run screen is opened. assertDetail compares the detail's start
     * time against it.
     */
    StepService service;
    /**
     * The only step detector the shadow SensorManager knows of. steps sends every event from it.
     */
    Sensor detector;

    @Before
    public void signInAndStartServer() throws Exception {
        server = signInAndStart();
        // Start screens of earlier tests stay in the app's screen list; a fresh start has none.
        for (Activity left; (left = AppManager.getInstance().getActivity(StartRunActivity.class)) != null; ) {
            AppManager.getInstance().removeActivity(left);
        }
        detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        // The sensor must be registered before the service starts, so the service finds a step
        // detector to listen to.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(detector);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newRunFromTheStartScreenCountsStepsAndTime() {
        Activity run = startFromStartScreen();
        // The start click stores an in-progress row holding the user, run type and the settings
        // fetched at start, including "surplusNum":3.
        RunExceptionDataDB row = SQLiteManager.getInstance().queryAll(RunExceptionDataDB.class).get(0);
        assertEquals("7", row.getUserId());
        assertEquals(4, row.getRunType());
        assertTrue(row.getRunSet().contains("\"surplusNum\":3"));
        TextView description = run.findViewById(R.id.tv_description);
        assertEquals(View.VISIBLE, description.getVisibility());
        // The description shown on the run screen is also one of the texts of the latest dialog.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(description.getText().toString()));

        steps(3);
        // Three step events, then 5.5 seconds of looper time. The step count reads 3, the timer
        // shows whole seconds as 00:00:05, and the stored row's stepCount follows to 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("3", text(run, R.id.tv_step));
        assertEquals("00:00:05", text(run, R.id.tv_time));
        assertEquals(3, SQLiteManager.getInstance().queryAll(RunExceptionDataDB.class).get(0).getStepCount());

        // The title bar is the first child of the first child of the content view.
        ViewGroup titleBar = (ViewGroup) ((ViewGroup) ((ViewGroup) run.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ((ViewGroup) titleBar.getChildAt(2)).getChildAt(1).performClick(); // back, title, right: text or icon
        assertEquals(RunSettingActivity.class.getName(), shadowOf(run).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressFinishUploadsRefreshesTheStartScreenAndOpensTheDetail() {
        Activity run = startFromStartScreen();
        steps(2);
        longPressStop(run);
        // The first long press opens the confirm dialog. Choosing to continue resumes counting.
        click(ShadowDialog.getLatestDialog(), "继续");
        steps(1);
        longPressStop(run);
        steps(5); // paused while the dialog is open
        // 2 + 1 = 3. The five steps sent while the second dialog is open are not counted.
        assertEquals("3", text(run, R.id.tv_step));
        click(ShadowDialog.getLatestDialog(), "结束");

        // A toast appears once the upload is answered. The upload's fields are checked only after
        // that.
        await(() -> ShadowToast.getLatestToast() != null);
        Map<String, String> upload = server.uploads().get(0);
        assertEquals("0", upload.get("uploadType"));
        // uploadType "0" marks a finished run, and stepNumbers carries the step list "[3]".
        assertEquals("[3]", upload.get("stepNumbers"));
        assertEquals(Build.BRAND, upload.get("brand"));
        assertEquals(Build.MODEL, upload.get("model"));
        assertEquals("上传成功", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // The start screen opened by startFromStartScreen is still registered with AppManager.
        // After the upload, its remaining-runs text drops from 3 to 2.
        Activity start = AppManager.getInstance().getActivity(StartRunActivity.class);
        await(() -> text(start, R.id.tv_surplus_num).equals("今天剩余可跑步次数2次"));
        assertDetail(run);
    }

    @Test
    public void backCancelsTheRunAndUploadsItAsCancelled() {
        Activity run = startFromStartScreen();
        run.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // texts joins a dialog's visible texts with "|", so the confirm question and the remaining
        // count of 3 appear as adjacent parts.
        assertTrue(texts(dialog).contains("确定要取消本次跑步吗？|今天剩余可跑步次数3次"));
        click(dialog, "确定取消");
        await(() -> server.uploads().size() == 1);
        // A cancelled run is still uploaded, with uploadType "1" rather than the "0" of a finished
        // run.
        assertEquals("1", server.uploads().get(0).get("uploadType"));
    }

    @Test
    public void failedUploadKeepsTheRunLocallyAndOpensTheDetailFromTheDialog() {
        Activity run = startFromStartScreen();
        steps(4);
        // Stopping the server before finishing makes the upload fail, so the run must be kept
        // locally.
        server.stop();
        longPressStop(run);
        click(ShadowDialog.getLatestDialog(), "结束");
        await(() -> texts(ShadowDialog.getLatestDialog()).contains("提交异常"));

        // The failed run is stored as a RunDataDB row holding the same steps, brand and model the
        // upload would have sent.
        RunDataDB saved = SQLiteManager.getInstance().queryAll(RunDataDB.class).get(0);
        assertEquals("[4]", saved.getStepNumbers());
        assertEquals(Build.BRAND, saved.getBrand());
        assertEquals(Build.MODEL, saved.getModel());
        // Confirming the failure dialog leads to the same detail screen as a successful upload.
        click(ShadowDialog.getLatestDialog(), "确定");
        assertDetail(run);
    }

    @Test
    public void anInterruptedRunResumesFromItsStoredRow() {
        // An in-progress row stored before any run screen exists: 42 steps, 61 000 ms counted, and
        // a fixed start time.
        RunExceptionDataDB row = new RunExceptionDataDB().setUserId("7").setRunSet(SETTINGS)
                .setStartTime(1_700_000_000_000L).setStepNumbers("[40,2]").setCountTime(61_000);
        row.setStepCount(42);
        SQLiteManager.getInstance().insert(row);

        // Opening the run screen with an empty intent, and no start screen behind it, makes it
        // resume from the stored row.
        Activity run = openRun(new Intent());
        assertEquals("42", text(run, R.id.tv_step));
        assertEquals("按步数计成绩", text(run, R.id.tv_description));
        steps(1);
        // Counting continues from the stored 42, so one new step gives 43.
        assertEquals("43", text(run, R.id.tv_step));
        assertEquals(1_700_000_000_000L, service.getStartTime());
        run.onBackPressed();
        // The remaining count of 2 comes from SETTINGS, not from a start screen.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("今天剩余可跑步次数2次"));
        ShadowDialog.getLatestDialog().dismiss();

        longPressStop(run); // no start screen behind this run
        click(ShadowDialog.getLatestDialog(), "结束");
        await(() -> ShadowToast.getLatestToast() != null);
        // The upload keeps the stored start time rather than the time the screen opened.
        assertEquals("1700000000000", server.uploads().get(0).get("startTime"));
        assertDetail(run);
    }

    /**
     * Shared with RunUploadScreensTest. commit writes the preferences synchronously, so userId "7"
     * and the account are in place before any screen reads them.
     */
    static RunApiServer signInAndStart() throws Exception {
        RunApiServer server = RunApiServer.start();
        Http.changeBaseUrl(server.url());
        RuntimeEnvironment.getApplication().getSharedPreferences("login_user", Context.MODE_PRIVATE).edit()
                .putString("userId", "7").putString("account", "20230007").commit();
        return server;
    }

    private Activity startFromStartScreen() {
        Activity start = open(StartRunActivity.class, new Intent());
        // The test clicks only once the start button is enabled.
        await(() -> start.findViewById(R.id.bt_start).isEnabled());
        start.findViewById(R.id.bt_start).performClick();
        // Robolectric records the started activity without launching it, so the run screen is
        // opened here with that exact intent.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(InnerRunningActivity.class.getName(), next.getComponent().getClassName());
        return openRun(next);
    }

    /** Opens the run screen with a step service bound to it as the system would. */
    private Activity openRun(Intent intent) {
        // The service is created first, and its binder is registered for the StepService
        // component. When the run screen binds, it receives this same instance.
        service = Robolectric.buildService(StepService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), StepService.class), service.onBind(new Intent()));
        Activity run = open(InnerRunningActivity.class, intent);
        // The start request the run screen sends is recorded but not run by Robolectric, so it is
        // delivered to onStartCommand by hand.
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        return run;
    }

    private void steps(int n) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < n; i++) {
            // Each event carries the value 1 from the step detector, and every registered listener
            // receives it.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(detector).setValues(new float[]{1f}).build());
        }
    }

    private static void longPressStop(Activity run) {
        View stop = run.findViewById(R.id.bt_stop);
        // The press shows the hint text at once. Idling 2.5 seconds of main-looper time while the
        // press is held makes the release count as a long press.
        stop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, run.findViewById(R.id.tv_button_description).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        stop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("确定要结束跑步吗？"));
    }

    private void assertDetail(Activity run) {
        // The detail must carry the run type 4, the time shown on screen and the service's start
        // time. The in-progress table must be empty, and the run screen must be closing.
        Intent detail = shadowOf(run).getNextStartedActivity();
        assertEquals(RunRecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(4, detail.getIntExtra("runType", 0));
        assertEquals(text(run, R.id.tv_time), detail.getStringExtra("time"));
        assertEquals(service.getStartTime(), detail.getLongExtra("startTime", 0));
        assertNotNull(detail.getStringExtra("step"));
        assertTrue(SQLiteManager.getInstance().queryAll(RunExceptionDataDB.class).isEmpty());
        assertTrue(run.isFinishing());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The dialog's visible texts joined by "|". */
    public static String texts(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Depth-first. An invisible view is skipped together with its whole subtree. Any visible
     * TextView with text, buttons included, adds its text after a "|". A dialog showing title "A"
     * above message "B" gives "A|B".
     */
    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    public static void click(Dialog dialog, String text) {
        View found = findText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no " + text, found);
        found.performClick();
        // Idling lets the work the click posts run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View findText(View view, String text) {
        // isShown also requires every ancestor to be visible. contentEquals compares the
        // characters whether or not the text carries spans.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        // Returns the first match in depth-first order, or null when nothing visible matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

}
