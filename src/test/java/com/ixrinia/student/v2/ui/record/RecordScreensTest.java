/*
 * Robolectric tests of the run record list and detail screens against a local RunApiServer. Before
 * each test the server is started, Http is pointed at it and user "7" is stored as the signed-in
 * user. Each test seeds runs on the server through upload, or on the device through keepLocally,
 * and then opens the list with openList, which waits until page 1 is in. The column and click
 * helpers lay the window out first, so that the RecyclerView has row views to read or press.
 */
package com.ixrinia.student.v2.ui.record;

import static com.ixrinia.student.run.app.backup.RunRecordScreensTest.await;
import static com.ixrinia.student.run.app.backup.RunRecordScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.ixrinia.student.R;
import com.ixrinia.student.run.app.RunApi;
import com.ixrinia.student.v2.ui.appeal.AppealActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import cn.bluemobi.dylan.http.Http;
import runrecord.RunRecord;
import server.RunApiServer;

@RunWith(RobolectricTestRunner.class)
public class RecordScreensTest {
    /**
     * Two points shared by server uploads and local runs, so the detail map's first polyline must
     * equal exactly these two coordinates.
     */
    static final String TRACK = "[{\"latitude\":30.0,\"longitude\":120.0},{\"latitude\":30.002,\"longitude\":120.001}]";
    private RunApiServer server;

    @Before
    public void signInAndStartServer() throws Exception {
        // The server must be running before its URL is handed to Http. User "7" matches the user
        // id used by upload and keepLocally.
        server = RunApiServer.start();
        Http.changeBaseUrl(server.url());
        RuntimeEnvironment.getApplication().getSharedPreferences("login_user", Context.MODE_PRIVATE).edit()
                .putString("userId", "7").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void tabsFollowTheDataSetAndChoosingOneLoadsItsType() {
        // With this menu flag at 0 the list shows only two run-type tabs.
        server.menuSet().put("isShowMorningRun", 0);
        upload(1, 1000, "2.61");
        upload(0, 2000, "5.00");
        // sportsType 0 opens on the second tab, and only the run uploaded with type 0 is expected
        // there.
        Activity list = openList(0, 1);

        TabLayout tabs = list.findViewById(R.id.tl_run_type);
        assertEquals(2, tabs.getTabCount());
        assertEquals("阳光跑步", tabs.getTabAt(0).getText());
        assertEquals("自由跑步", tabs.getTabAt(1).getText());
        assertEquals(1, tabs.getSelectedTabPosition());
        await(() -> column(list, R.id.tv_sport_range).equals(Arrays.asList("5.00公里")));

        tabs.getTabAt(0).select();
        // Choosing tab 0 reloads the list with runs of type 1, so only the 2.61 km upload remains.
        await(() -> column(list, R.id.tv_sport_range).equals(Arrays.asList("2.61公里")));
    }

    @Test
    public void localRunsComeFirstThenTheServersAndAnEmptyListShowsTheEmptyView() {
        Activity empty = openList(1, 0);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_empty_view).getVisibility());

        upload(1, 1000, "2.61");
        // The type 2 run is kept to check that local runs of another type stay out of the type 1
        // list, which expects 2 rows.
        keepLocally("run-local", 1, 1500.0);
        keepLocally("run-morning", 2, 800.0);
        Activity list = openList(1, 2);

        // The local 1500 m run, shown as 1.50 km, comes before the server's 2.61 km run.
        await(() -> column(list, R.id.tv_sport_range).equals(Arrays.asList("1.50公里", "2.61公里")));
        assertEquals(View.GONE, list.findViewById(R.id.tv_empty_view).getVisibility());
        // Only the local row shows a remark, because column skips views that are not visible.
        assertEquals(Arrays.asList("该条跑步记录在本地暂存,请尽快上传"), column(list, R.id.tv_remark));
        assertEquals(Arrays.asList("立即上传", "申诉"), column(list, R.id.bt_action));
        // The local duration of 600000 ms gives 00:10:00. The server run spans 1200000 ms from
        // start to end, which gives 00:20:00.
        assertEquals(Arrays.asList("00:10:00", "00:20:00"), column(list, R.id.tv_sport_time));
        // Local steps "[10,20]" add up to 30. The upload sends "[]", which gives 0.
        assertEquals(Arrays.asList("30步", "0步"), column(list, R.id.tv_step_numbers));
    }

    @Test
    public void loadingMoreAppendsTheNextPageUntilAnEmptyOneSaysNoMoreAndPullingReloads() {
        // Twelve runs with start times 1000 to 12000, so a page of 10 leaves 2 for the second
        // page.
        for (int i = 0; i < 12; i++) {
            upload(1, 1000 * (i + 1), "1.00");
        }
        Activity list = openList(1, 10);
        SmartRefreshLayout refresh = list.findViewById(R.id.refresh);
        await(() -> itemCount(list) == 10);

        refresh.autoLoadMore();
        await(() -> itemCount(list) == 12);
        refresh.autoLoadMore();
        // The third page is empty, and the screen answers it with a dialog instead of new rows.
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("没有了"));
        assertEquals(12, itemCount(list));

        // A pull to refresh starts over from page 1, so the count drops back to 10.
        refresh.autoRefresh();
        await(() -> itemCount(list) == 10);
    }

    @Test
    public void uploadNowSendsTheLocalRunAndRefreshes() {
        keepLocally("run-local", 1, 1500.0);
        Activity list = openList(1, 1);
        click(list, "立即上传");

        await(() -> server.uploads().size() == 1);
        assertEquals("run-local", server.uploads().get(0).get("identify"));
        // 1500 m is sent as the formatted distance "1.50".
        assertEquals("1.50", server.uploads().get(0).get("formatSportRange"));
        await(() -> column(list, R.id.bt_action).equals(Arrays.asList("申诉")));
        // After a successful upload the local copy is gone from the device.
        assertTrue(RunRecord.Companion.all().isEmpty());
    }

    @Test
    public void appealOfAServerRecordIsSentAndTheRecordShowsUnderAppeal() {
        String id = upload(1, 1000, "2.61");
        Activity list = openList(1, 1);
        click(list, "申诉");

        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(AppealActivity.class.getName(), intent.getComponent().getClassName());
        // The extra carries the sportRecordId that the server returned for this upload.
        assertEquals(id, intent.getStringExtra("exerciseRecordId"));
        Activity appeal = open(AppealActivity.class, intent);
        ((EditText) appeal.findViewById(R.id.et_content)).setText("GPS信号差");
        appeal.findViewById(R.id.bt_submit).performClick();

        // The appeal screen finishes only after the server has taken the appeal, so the server's
        // list can be checked right after.
        await(appeal::isFinishing);
        assertEquals(1, server.appeals().size());
        assertEquals(id, server.appeals().get(0).get("exerciseRecordId"));
        assertEquals("GPS信号差", server.appeals().get(0).get("content"));
        ((SmartRefreshLayout) list.findViewById(R.id.refresh)).autoRefresh();
        await(() -> column(list, R.id.tv_remark).equals(Arrays.asList("申诉中：GPS信号差")));
        // The list has a single row here, so the first action button found is that row's.
        assertTrue(!list.findViewById(R.id.bt_action).isEnabled());
    }

    @Test
    public void tappingARecordOpensItsDetailWhoseTabsShowFiguresAndTrack() {
        String id = upload(1, 1000, "2.61");
        Activity list = openList(1, 1);
        ((RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(0).performClick();

        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(RecordDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra("exerciseRecordId"));
        // The identify is "run-" followed by the start time given to upload.
        assertEquals("run-1000", intent.getStringExtra("identify"));
        assertEquals("1", intent.getStringExtra("status"));
        Activity detail = open(RecordDetailActivity.class, intent);
        // Awaited because the detail loads its figures from the server after it opens.
        await(() -> text(detail, R.id.tv_distance).equals("里程：2.61公里"));
        assertEquals("用时：00:20:00", text(detail, R.id.tv_time));
        assertTrackOnTheSecondTab(detail);
    }

    @Test
    public void detailOfALocalRunIsReadFromThisDevice() {
        keepLocally("run-local", 1, 1500.0);
        Activity list = openList(1, 1);
        ((RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(0).performClick();

        Activity detail = open(RecordDetailActivity.class, shadowOf(list).getNextStartedActivity());
        await(() -> text(detail, R.id.tv_distance).equals("里程：1.50公里"));
        assertEquals("用时：00:10:00", text(detail, R.id.tv_time));
        // 1.5 km in 10 minutes is 9 km/h. 600 s over 1.5 km is 400 s per km, written 6'40".
        assertEquals("平均速度：9.00公里/小时", text(detail, R.id.tv_speed));
        assertEquals("配速：6'40\"", text(detail, R.id.tv_peisu));
        assertTrackOnTheSecondTab(detail);
    }

    /**
     * Switches the detail to its second tab and waits for the map to show, with the figures panel
     * gone. Then compares the first polyline drawn with TRACK.
     */
    private static void assertTrackOnTheSecondTab(Activity detail) {
        ((RadioGroup) detail.findViewById(R.id.tb)).check(R.id.rb_second_tab);
        await(() -> detail.findViewById(R.id.map) != null && detail.findViewById(R.id.map).isShown());
        assertEquals(View.GONE, ((View) detail.findViewById(R.id.tv_distance).getParent()).getVisibility());
        List<LatLng> line = ((MapView) detail.findViewById(R.id.map)).getMap().getPolylines().get(0).getOptions().getPoints();
        assertEquals(Arrays.asList(new LatLng(30.0, 120.0), new LatLng(30.002, 120.001)), line);
    }

    /** Opens the list of a run type and waits for its tabs and the records expected on page 1. */
    private static Activity openList(int sportsType, int rows) {
        Activity list = open(RecordListActivity.class, new Intent().putExtra("sportsType", sportsType));
        // itemCount reads the adapter's count, so the wait does not need the rows to be laid out.
        await(() -> ((TabLayout) list.findViewById(R.id.tl_run_type)).getTabCount() > 0 && itemCount(list) == rows);
        return list;
    }

    /**
     * Uploads one run straight through the API to the test server and returns the id the server
     * gives it. The end time is start plus 20 minutes, and the identify is "run-" plus the start
     * time, so each start time gives a distinct run.
     */
    private String upload(int runType, long startTime, String km) {
        Map<String, Object> answer = Http.getApiService(RunApi.class).uploadRunData("7", runType, startTime,
                startTime + 1200000L, TRACK, "run-" + startTime, "00:20:00", km, "7.83", "7'40\"", "[]",
                "brand", "model", "Android", "15", "1.0", null, "0", 0).blockingFirst();
        return (String) ((Map<?, ?>) answer.get("data")).get("sportRecordId");
    }

    /**
     * Saves a finished run of 10 minutes for user "7" on the device only, as if it had not yet
     * been uploaded.
     */
    private static void keepLocally(String identify, int runType, double metres) {
        RunRecord record = new RunRecord();
        record.setUserId("7");
        record.setIdentify(identify);
        record.setRunType(runType);
        record.setStartTime(5000);
        record.setDistance(metres);
        record.setDuration(600000);
        record.setSteps("[10,20]");
        record.setTrack(TRACK);
        record.setFinished(true);
        RunRecord.Companion.save(record);
    }

    /**
     * Measures and places the window at 720 by 1280. Without this the RecyclerView may have no
     * child row views, and column and click would find nothing.
     */
    private static void layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
    }

    private static int itemCount(Activity list) {
        return ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    /** The shown text of one view in each row, top to bottom. */
    private static List<String> column(Activity list, int id) {
        layOut(list);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        List<String> column = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every row is assumed to contain a view with this id, since a missing one would fail
            // on getVisibility.
            TextView view = rows.getChildAt(i).findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                column.add(view.getText().toString());
            }
        }
        return column;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Presses the action button of the first laid-out row whose text matches, and fails the test
     * when no row has it.
     */
    private static void click(Activity list, String buttonText) {
        layOut(list);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView button = rows.getChildAt(i).findViewById(R.id.bt_action);
            if (buttonText.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no " + buttonText);
    }

    /**
     * Collects the text of every TextView in the tree, depth first, hidden ones included.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
