/*
 * Covers the local run list and the finish screen. Rows are written straight into the RunDataDB
 * table, and the list must show only user "7"'s rows, newest first. Each upload outcome, whether
 * success, duplicate, stopped server, HTTP 500 or a socket that never answers, ends in its own
 * dialog text. The finish screen is built from extras made by finishExtras. Its tests cover the
 * upload, the face check that must pass first, photo capture through a stub media provider, the
 * card dialog and the back dialog. Helpers come from IndoorRunTest and RunRecordScreensTest.
 */
package com.ixrinia.student.run.app;

import static com.ixrinia.student.run.app.IndoorRunTest.click;
import static com.ixrinia.student.run.app.IndoorRunTest.text;
import static com.ixrinia.student.run.app.IndoorRunTest.texts;
import static com.ixrinia.student.run.app.backup.RunRecordScreensTest.await;
import static com.ixrinia.student.run.app.backup.RunRecordScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrinia.student.R;
import com.ixrinia.student.run.app.backup.FinishRunBackUpActivity;
import com.ixrinia.student.run.app.backup.RunRecordDetailActivity;
import com.ixrinia.student.run.app.face.FaceLivenessExpActivity;
import com.ixrinia.student.run.app.location.LatLngTimeSpeed;
import com.ixrinia.student.run.app.offline.OfflineDataListActivity;
import com.ixrinia.student.run.app.offline.RunDataDB;
import com.ixrinia.student.run.app.utils.DateUtil;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import cn.bluemobi.dylan.http.Http;
import cn.bluemobi.dylan.sqlitelibrary.SQLiteManager;
import server.RunApiServer;

@RunWith(RobolectricTestRunner.class)
public class RunUploadScreensTest {
    private RunApiServer server;

    @Before
    public void signInAndStartServer() throws Exception {
        // Uses the same sign-in and server setup as IndoorRunTest, so both classes run as user
        // "7".
        server = IndoorRunTest.signInAndStart();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void localRecordsListTheUsersRunsNewestFirstAndOpenTheDetail() {
        // A row for user "8" must not be listed. The "5,6" row is saved without brackets to check
        // that such a step list is still summed.
        save("8", 1_000L, "[1]");
        save("7", 2_000L, "5,6");
        save("7", 3_000L, "[10,20]");
        Activity list = openList();
        // Worked row: start time 3000 shows distance 3000 / 1000 = "3" (save stores that as the
        // distance) and steps 10 + 20 = 30. The row for start time 2000 shows "2" and 5 + 6 = 11.
        assertEquals("1|3|30|" + DateUtil.format(3_000L, null), row(list, 0));
        assertEquals("2|2|11|" + DateUtil.format(2_000L, null), row(list, 1));
        assertEquals(2, recycler(list).getAdapter().getItemCount());

        // The first child is the newest row, so its detail gets start time 3000 and the raw step
        // list.
        recycler(list).getChildAt(0).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(RunRecordDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3_000L, detail.getLongExtra("startTime", 0));
        assertEquals("[10,20]", detail.getStringExtra("step"));
    }

    @Test
    public void uploadRemovesTheRowOnSuccessOrWhenTheServerHasItAlready() {
        save("7", 2_000L, "[1]");
        save("7", 3_000L, "[2]");
        // Uploads the 2000 row directly through the API, so the server already has it before the
        // list tries.
        Http.getApiService(RunApi.class).uploadRunData("7", 2, 2_000L, 1L, null, "i", "t", "0", "0", "0", null,
                "b", "m", "Android", "15", "1", "[1]", "0", 0).blockingFirst();
        Activity list = openList();

        uploadRow(list, 0, "上传成功");
        // The direct call above is upload 0, so the list's first upload is at index 1.
        assertEquals("2", server.uploads().get(1).get("runType"));
        // After the first row is removed, index 0 is the 2000 row. The server already has it, yet
        // that row is removed too.
        uploadRow(list, 0, "该跑步记录已上传");
        assertTrue(SQLiteManager.getInstance().queryAll(RunDataDB.class).isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_emptyView).getVisibility());
    }

    @Test
    public void failedUploadsKeepTheRowAndTellWhy() throws Exception {
        save("7", 2_000L, "[1]");
        Activity list = openList();
        // With the server stopped, the first failure has no server at all.
        server.stop();
        uploadRow(list, 0, "上传失败,请稍后再试");

        HttpServer broken = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        broken.createContext("/", exchange -> {
            // Status 500 with a length of -1 sends headers only, with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        broken.start();
        Http.changeBaseUrl("http://localhost:" + broken.getAddress().getPort() + "/");
        uploadRow(list, 0, "上传异常,请稍后再试！");
        broken.stop(0);
        try (ServerSocket silent = new ServerSocket(0)) { // takes the connection, never answers
            Http.changeBaseUrl("http://localhost:" + silent.getLocalPort() + "/");
            uploadRow(list, 0, "上传超时,请检查网络后重试");
        }
        // None of the three failures removed the row.
        assertEquals(1, SQLiteManager.getInstance().queryAll(RunDataDB.class).size());
        assertEquals(1, recycler(list).getAdapter().getItemCount());
    }

    @Test
    public void deleteAsksThenRemovesTheRow() {
        save("7", 2_000L, "[1]");
        Activity list = openList();
        recycler(list).getChildAt(0).findViewById(R.id.bt_del).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("确定要删除吗？"));
        click(ShadowDialog.getLatestDialog(), "确定");
        assertTrue(SQLiteManager.getInstance().queryAll(RunDataDB.class).isEmpty());
        assertEquals(0, recycler(list).getAdapter().getItemCount());
    }

    @Test
    public void finishScreenUploadsTheRunAndRefreshesTheStartScreen() throws Exception {
        Activity start = open(StartRunActivity.class, new Intent());
        // Waits for the start screen to show 3 remaining, so the drop to 2 after the finish upload
        // is visible.
        await(() -> text(start, R.id.tv_surplus_num).equals("今天剩余可跑步次数3次"));
        Activity finish = open(FinishRunBackUpActivity.class, finishExtras());
        // The distance shown comes straight from the "distance" extra.
        assertEquals("2.61", text(finish, R.id.tv_distance));

        finish.findViewById(R.id.bt_stop).performClick();
        await(finish::isFinishing);
        // Only the second point in finishExtras is built with true, and the sent latLngList
        // contains a point marked "puase":true.
        assertTrue(server.uploads().get(0).get("latLngList").contains("\"puase\":true"));
        assertEquals("3", server.uploads().get(0).get("runType"));
        await(() -> text(start, R.id.tv_surplus_num).equals("今天剩余可跑步次数2次"));
    }

    @Test
    public void faceCheckComesFirstAndIsAskedAgainWhenItSaysSo() throws Exception {
        open(StartRunActivity.class, new Intent());
        Activity finish = open(FinishRunBackUpActivity.class, finishExtras().putExtra("isNeedFinishFaceLive", true));
        ShadowActivity.IntentForResult face = shadowOf(finish).getNextStartedActivityForResult();
        assertEquals(FaceLivenessExpActivity.class.getName(), face.intent.getComponent().getClassName());
        // The face check gets the run's identify from the extras.
        assertEquals("run-9", face.intent.getStringExtra("identify"));

        // A result code other than RESULT_OK makes the screen start the face check again.
        shadowOf(finish).receiveResult(face.intent, 170, null);
        face = shadowOf(finish).getNextStartedActivityForResult();
        assertEquals(FaceLivenessExpActivity.class.getName(), face.intent.getComponent().getClassName());
        finish.findViewById(R.id.bt_stop).performClick(); // not passed yet: asked again, nothing sent
        face = shadowOf(finish).getNextStartedActivityForResult();
        assertEquals(FaceLivenessExpActivity.class.getName(), face.intent.getComponent().getClassName());
        assertTrue(server.uploads().isEmpty());

        // Only after RESULT_OK does stop send the run, and it sends exactly one upload.
        shadowOf(finish).receiveResult(face.intent, Activity.RESULT_OK, null);
        finish.findViewById(R.id.bt_stop).performClick();
        await(finish::isFinishing);
        assertEquals(1, server.uploads().size());
    }

    @Test
    public void finishScreenPhotoCardAndBack() throws Exception {
        // External storage is mounted and the stub provider is registered under the MediaStore
        // authority, so the capture flow can build its output file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Activity finish = open(FinishRunBackUpActivity.class, finishExtras()
                .putExtra("buttonCardVisibility", View.VISIBLE).putExtra("runType", 2));
        finish.findViewById(R.id.bt_add_pic).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(finish).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        new File(photo.getPath()).getParentFile().mkdirs();
        // Stands in for the camera by writing a 2000 x 1000 PNG at the requested output path
        // before reporting RESULT_OK.
        png(new File(photo.getPath()), 2000);
        shadowOf(finish).receiveResult(camera.intent, Activity.RESULT_OK, null);
        await(() -> text(finish, R.id.bt_add_pic).equals("重新拍照"));

        finish.findViewById(R.id.bt_card).performClick();
        ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.iv_qr);
        // The card dialog's QR image must hold a bitmap of positive width.
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);

        finish.onBackPressed();
        // The remaining count of 1 comes from the "surplusNum" extra.
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("确定要放弃本次跑步成绩吗？|今天剩余可跑步次数1次"));
        click(ShadowDialog.getLatestDialog(), "确定放弃");
        assertTrue(finish.isFinishing());
    }

    /** The device's media scanner, which a camera intent's file output passes through. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * onCreate returns true so the provider counts as started. The other operations do
         * nothing.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private static Intent finishExtras() throws Exception {
        // Writes a 100 x 50 PNG into the cache directory and passes its path as the "path" extra.
        File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        png(shot, 100);
        return new Intent().putExtra("path", shot.getPath()).putExtra("speed", "9.00").putExtra("peisu", "6'40\"")
                .putExtra("time", "00:17:24").putExtra("distance", "2.61").putExtra("identify", "run-9")
                .putExtra("surplusNum", 1).putExtra("step", "[1500]").putExtra("okPointList", "[]")
                .putParcelableArrayListExtra("latLngTimeSpeed", new ArrayList<>(Arrays.asList(
                        new LatLngTimeSpeed(30.0, 120.0, 2.5f, false), new LatLngTimeSpeed(30.001, 120.0, 0f, true))));
    }

    private static void png(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The height is half the size, so 2000 gives 2000 x 1000. PNG is lossless, so the
            // quality argument of 100 has no effect.
            Bitmap.createBitmap(size, size / 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void save(String userId, long startTime, String steps) {
        // The row id and start time are both startTime, and the end is ten minutes (600 000 ms)
        // later. The identify is "run-" plus the start time, and the distance column is startTime
        // / 1000 as text.
        SQLiteManager.getInstance().insert(new RunDataDB(startTime, userId, 4, startTime, startTime + 600_000, "", "run-" + startTime,
                "00:10:00", String.valueOf(startTime / 1000), "0", "0", "", "b", "m", "Android", "15", "1.0", steps, "0", 0));
    }

    private static Activity openList() {
        Activity list = open(OfflineDataListActivity.class, new Intent());
        // Waits until at least one row is laid out, so a caller must save a row first or this
        // times out.
        await(() -> recycler(list).getChildCount() > 0);
        return list;
    }

    private static RecyclerView recycler(Activity list) {
        return list.findViewById(R.id.recyclerView);
    }

    /** Number, distance, step sum and start time of one row. */
    private static String row(Activity list, int i) {
        // Children are counted in layout order, so i is the position among the rows on screen.
        View row = recycler(list).getChildAt(i);
        return String.join("|", rowText(row, R.id.tv_no), rowText(row, R.id.tv_distance),
                rowText(row, R.id.tv_step_count), rowText(row, R.id.tv_start_time));
    }

    private static String rowText(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    private void uploadRow(Activity list, int i, String answer) {
        // Clearing earlier dialogs means only a dialog raised by this click can satisfy the wait.
        // Clicking its confirm button then closes it.
        ShadowDialog.reset();
        recycler(list).getChildAt(i).findViewById(R.id.bt_upload).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog()).contains(answer));
        click(ShadowDialog.getLatestDialog(), "确定");
    }
}
