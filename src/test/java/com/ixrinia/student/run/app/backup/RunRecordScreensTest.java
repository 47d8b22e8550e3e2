/*
 * Drives the run-record screens under Robolectric against a local RunApiServer and checks that
 * each one shows the same four stats and redraws the same track on its AMap. A test either uploads
 * TRACK and opens a screen by the returned sportRecordId, then waits with await for the fetched
 * record to appear, or passes the track and stats in directly through runExtras. open sizes every
 * screen to 720 by 1280 and lets five seconds of main-looper time pass, so camera moves and path
 * animation finish before assertReplayed reads the markers and polylines. find is also imported by
 * H5AppActivityTest.
 */
package com.ixrinia.student.run.app.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.RunApi;
import com.ixrinia.student.run.app.utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.bluemobi.dylan.http.Http;
import server.RunApiServer;

@RunWith(RobolectricTestRunner.class)
public class RunRecordScreensTest {
    // Moving at 1.5 then 3.5 m/s, a pause, then moving at 2.5 m/s; one pass point.
    static final String TRACK = "[{\"latitude\":30.0,\"longitude\":120.0,\"speed\":1.0,\"puase\":false},"
            + "{\"latitude\":30.001,\"longitude\":120.0,\"speed\":1.5,\"puase\":false},"
            + "{\"latitude\":30.002,\"longitude\":120.001,\"speed\":3.5,\"puase\":false},"
            + "{\"latitude\":30.002,\"longitude\":120.002,\"speed\":0,\"puase\":true},"
            + "{\"latitude\":30.003,\"longitude\":120.003,\"speed\":2.5,\"puase\":false}]";
    /**
     * The single pass point equals the second TRACK point, so assertReplayed expects the
     * pass-point marker at 30.001, 120.0.
     */
    static final String OK_POINTS = "[{\"latitude\":30.001,\"longitude\":120.0}]";

    /**
     * A fresh server is started before each test and stopped after it; while it runs, Http points
     * at its URL, so every API call the screens make reaches it.
     */
    private RunApiServer server;

    @Before
    public void startServer() throws Exception {
        server = RunApiServer.start();
        // This call must come after start, because the URL exists only once the server is up.
        Http.changeBaseUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void detailScreensShowAnUploadedRecordAndReplayItsTrack() {
        // The upload gives the server a record to return; the detail screens then fetch it by this
        // id.
        String id = upload();
        for (Class<? extends Activity> screen : Arrays.asList(RunRecordDetailActivity.class, RunRecordDetailActivityBackUp.class)) {
            Activity activity = open(screen, new Intent().putExtra("sportRecordId", id));
            // ll_root stays GONE until a fetched record has been applied, so waiting on it keeps
            // the stat checks from reading empty views.
            await(() -> activity.findViewById(R.id.ll_root).getVisibility() == View.VISIBLE);

            // The expected stats are the same strings that were uploaded; 4'48" is the pace for
            // 12.50 km/h, since 60 / 12.5 = 4.8 minutes and 0.8 × 60 = 48 seconds.
            assertStats(activity, "12.50", "4'48\"", "00:20:00", "2.61");
            assertReplayed(activity);
        }
    }

    @Test
    public void detailAndFinishScreensReplayARunHandedInExtras() {
        for (Class<? extends Activity> screen : Arrays.asList(RunRecordDetailActivity.class,
                RunRecordDetailActivityBackUp.class, FinishRunActivity.class)) {
            // No server call is involved here: the track, pass points and stats all arrive as
            // extras, and FinishRunActivity is checked alongside both detail screens.
            Activity activity = open(screen, runExtras());

            assertStats(activity, "12.50", "4'48\"", "00:20:00", "2.61");
            assertReplayed(activity);
        }
    }

    @Test
    public void shareSendsTheMapPictureWithTheStatsThroughAChooser() {
        for (Class<? extends Activity> screen : Arrays.asList(RunRecordDetailActivity.class,
                RunRecordDetailActivityBackUp.class, FinishRunActivity.class)) {
            Activity activity = open(screen, runExtras());
            // After the tap, one second of looper time lets any work the tap posted with a delay
            // run before the started intents are read.
            click(activity, "分享");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            // The share leaves as a chooser that wraps a send intent; only the PNG type and the
            // file behind EXTRA_STREAM are checked.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("image/png", send.getType());
            Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // File.length() returns 0 for a missing file as well as an empty one, so this
            // assertion catches both.
            assertTrue(new File(picture.getPath()).length() > 0);
        }
    }

    @Test
    public void unknownRecordOrUnreachableServerShowsTheFailureAndKeepsContentHidden() {
        // The server is expected to answer id 404 as an unknown record; the toast must match that
        // text exactly and ll_root must stay GONE.
        Activity unknown = open(RunRecordDetailActivity.class, new Intent().putExtra("sportRecordId", "404"));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("跑步记录不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, unknown.findViewById(R.id.ll_root).getVisibility());

        // With the server stopped, the request fails outright; the toast is reset first so await
        // waits for a new toast instead of passing on the one left by the unknown record.
        server.stop();
        ShadowToast.reset();
        Activity unreachable = open(RunRecordDetailActivity.class, new Intent().putExtra("sportRecordId", "1"));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(View.GONE, unreachable.findViewById(R.id.ll_root).getVisibility());
        // An empty marker list shows that nothing from the track was drawn after the failure.
        assertTrue(mapOf(unreachable).getMarkers().isEmpty());
    }

    @Test
    public void backUpDetailOpensTheScreenshotViewerAndTheTrackScreen() {
        String id = upload();
        Activity activity = open(RunRecordDetailBackUpActivity.class, new Intent().putExtra("sportRecordId", id));
        await(() -> activity.findViewById(R.id.ll_root).getVisibility() == View.VISIBLE);
        // This screen loads the uploaded record in the same way and must show the same stats.
        assertStats(activity, "12.50", "4'48\"", "00:20:00", "2.61");

        activity.findViewById(R.id.iv_screenshot).performClick();
        // Tapping the screenshot opens the photo viewer with one image URL, starting at index 0.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals("cn.bluemobi.dylan.photoview.ImagePagerActivity", viewer.getComponent().getClassName());
        assertEquals(1, viewer.getStringArrayExtra("image_urls").length);
        assertEquals(0, viewer.getIntExtra("image_index", -1));

        activity.findViewById(R.id.bt_track).performClick();
        // The track button passes the track and pass points on unchanged, as the same strings that
        // went into upload.
        Intent track = shadowOf(activity).getNextStartedActivity();
        assertEquals(RunDetailTrackActivity.class.getName(), track.getComponent().getClassName());
        assertEquals(TRACK, track.getStringExtra("gitudeLatitude"));
        assertEquals(OK_POINTS, track.getStringExtra("okPointList"));
    }

    @Test
    public void trackScreenFitsTheCameraToTheTrackThenDrawsIt() {
        // The track screen receives only the raw track and pass points, with no stats.
        Activity activity = open(RunDetailTrackActivity.class,
                new Intent().putExtra("gitudeLatitude", TRACK).putExtra("okPointList", OK_POINTS));

        MapView mapView = activity.findViewById(R.id.map);
        // Every marker must project inside the 720 by 1280 area that open laid the map out to,
        // which checks that the camera was moved to take in the whole track.
        for (Marker marker : mapOf(activity).getMarkers()) {
            Point p = mapOf(activity).getProjection().toScreenLocation(marker.getPosition());
            assertTrue(p + " outside the map", p.x >= 0 && p.x <= mapView.getWidth() && p.y >= 0 && p.y <= mapView.getHeight());
        }
        assertReplayed(activity);
    }

    /**
     * These are the extras a screen reads when a run is handed over directly: the track under
     * latLngTimeSpeed, the pass points, and the four stat strings exactly as they should appear.
     */
    private static Intent runExtras() {
        return new Intent().putExtra("latLngTimeSpeed", TRACK).putExtra("okPointList", OK_POINTS)
                .putExtra("speed", "12.50").putExtra("peisu", "4'48\"")
                .putExtra("time", "00:20:00").putExtra("distance", "2.61");
    }

    private String upload() {
        // Arguments are positional, in the order of RunApi.uploadRunData; 0L and 1200000L are 20
        // minutes apart in milliseconds, which matches the 00:20:00 shown.
        Map<String, Object> answer = Http.getApiService(RunApi.class).uploadRunData("7", 2, 0L, 1200000L, TRACK,
                "run-7", "00:20:00", "2.61", "12.50", "4'48\"", OK_POINTS, "brand", "model", "Android",
                "15", "1.0", "[]", "0", 0).blockingFirst();
        // The new record's id is read from data.sportRecordId; the cast requires the server to
        // return it as a string.
        return (String) ((Map<?, ?>) answer.get("data")).get("sportRecordId");
    }

    /** Opens a screen sized like a phone and lets its camera move and path animation finish. */
    public static Activity open(Class<? extends Activity> screen, Intent intent) {
        // setClass aims the intent at the screen, so callers can pass a bare Intent that carries
        // only extras.
        Activity activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen))
                .setup().get();
        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view at a fixed phone size gives the map a real width
        // and height, which the track test's projection check compares against.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        // idleFor moves the main-looper clock forward five seconds and runs delayed tasks, such as
        // animation frames, along the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    /**
     * Polls the condition up to 500 times, running the main-looper tasks that are due and sleeping
     * 20 ms between tries so background network threads can answer; that allows about 10 seconds
     * of wall time before it fails with "timed out".
     */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
        // Once the condition holds, five more seconds of looper time let the UI triggered by the
        // response settle, just as open does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * Every map assertion goes through the AMap behind the layout's map view.
     */
    private static AMap mapOf(Activity activity) {
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    /**
     * Reads the four stat TextViews by id and compares their text exactly, so formatting such as
     * two decimal places must match.
     */
    private static void assertStats(Activity activity, String speed, String pace, String time, String distance) {
        assertEquals(speed, ((TextView) activity.findViewById(R.id.tv_speed)).getText().toString());
        assertEquals(pace, ((TextView) activity.findViewById(R.id.tv_peisu)).getText().toString());
        assertEquals(time, ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());
        assertEquals(distance, ((TextView) activity.findViewById(R.id.tv_distance)).getText().toString());
    }

    /** Start marker, a solid line coloured by speed, a dotted pause, a solid line again, the pass point, the end. */
    static void assertReplayed(Activity activity) {
        AMap map = mapOf(activity);
        List<Marker> markers = map.getMarkers();
        // Icons are compared by resource id in the map's marker order, so the start marker must be
        // added first and the end marker last.
        int[] icons = new int[markers.size()];
        for (int i = 0; i < icons.length; i++) {
            icons[i] = markers.get(i).getOptions().getIcon().getResourceId();
        }
        assertArrayEquals(new int[]{R.mipmap.ic_marker_start, R.mipmap.dkh, R.mipmap.ic_marker_end}, icons);
        // The pass-point marker sits on the OK_POINTS point, and the end marker sits on the last
        // TRACK point.
        assertEquals(new LatLng(30.001, 120.0), markers.get(1).getPosition());
        assertEquals(new LatLng(30.003, 120.003), markers.get(2).getPosition());

        List<Polyline> lines = map.getPolylines();
        // There are three lines: moving before the pause, the pause itself, and moving after it.
        assertEquals(3, lines.size());
        // The first line runs through TRACK points one to three with one colour per segment, taken
        // from the speed at each segment's end: 1.5, then 3.5, so the first point's 1.0 is never
        // used.
        assertEquals(Arrays.asList(color(activity, 1.5f), color(activity, 3.5f)), lines.get(0).getOptions().getColorValues());
        assertEquals(3, lines.get(0).getOptions().getPoints().size());
        // The pause segment is drawn dotted in plain black instead of by speed.
        assertTrue(lines.get(1).getOptions().isDottedLine());
        assertEquals(activity.getColor(R.color.colorBlack), lines.get(1).getOptions().getColor());
        // After the pause only one segment remains, from the pause point to the last point,
        // coloured for 2.5.
        assertEquals(Arrays.asList(color(activity, 2.5f)), lines.get(2).getOptions().getColorValues());
        // rpv must be GONE by the time the replay has been drawn.
        assertEquals(View.GONE, activity.findViewById(R.id.rpv).getVisibility());
    }

    /**
     * Uses the app's own speed-to-colour mapping, so these checks follow any change to it instead
     * of relying on fixed colour values.
     */
    private static Integer color(Activity activity, float speed) {
        return DateUtil.getSpeedColor(activity, speed);
    }

    /**
     * If no view shows the text, the test fails with that text in the message.
     */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no " + text, view != null);
        view.performClick();
    }

    /**
     * Searches depth-first from the given view for the first TextView whose text equals the given
     * text exactly, and returns null if none matches; contentEquals compares the characters of any
     * CharSequence, spanned text included.
     */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
