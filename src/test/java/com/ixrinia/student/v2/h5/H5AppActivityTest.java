/*
 * Checks H5AppActivity under Robolectric: the page it loads and its tsn bridge, how it handles the
 * version and school answers from a local RunApiServer, its permission and notification prompts,
 * and its WebView client, chrome client and back handling. Before each test, signIn stores userId
 * 7 and schoolId s1 in login_user and starts two servers: server answers the normal API calls,
 * while schoolServer is the address a school record points to. Tests that need server data fill
 * the maps from release() and school() before opening the screen. await then polls until the prefs
 * or dialogs show the result.
 */
package com.ixrinia.student.v2.h5;

import static com.ixrinia.student.run.app.backup.RunRecordScreensTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.ixrinia.student.R;
import com.ixrinia.student.api.ApiService;
import com.ixrinia.student.v2.h5.js.JsBridge;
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

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import cn.bluemobi.dylan.http.Http;
import cn.jpush.android.api.JPushInterface;
import server.RunApiServer;

@RunWith(RobolectricTestRunner.class)
public class H5AppActivityTest {
    /**
     * Http's base URL during each test; its release() map supplies the version answer.
     */
    private RunApiServer server;
    /**
     * This server is reached only once Http has been repointed to a school record's urlSite; its
     * own release() lets a later getVersion call prove that the switch happened.
     */
    private RunApiServer schoolServer;

    @Before
    public void signIn() throws Exception {
        server = RunApiServer.start();
        schoolServer = RunApiServer.start();
        Http.changeBaseUrl(server.url());
        // school() fills record s1, which matches the schoolId stored here.
        prefs().edit().putString("userId", "7").putString("schoolId", "s1").apply();
    }

    @After
    public void stopServers() {
        server.stop();
        schoolServer.stop();
    }

    @Test
    public void loadsTheDefaultOrGivenUrlWithTheTsnBridgeAndReloadsOnANewIntent() {
        // With no url extra, the screen loads the portal address with a default title and
        // registers a JsBridge under the JavaScript name tsn.
        H5AppActivity home = open(new Intent()).get();
        assertEquals("http://www.school-portal.example", shadowOf(webView(home)).getLastLoadedUrl());
        assertEquals("首页", title(home));
        assertTrue(shadowOf(webView(home)).getJavascriptInterface("tsn") instanceof JsBridge);

        ActivityController<H5AppActivity> given = open(new Intent().putExtra("url", "http://localhost/news").putExtra("title", "新闻"));
        assertEquals("http://localhost/news", shadowOf(webView(given.get())).getLastLoadedUrl());
        assertEquals("新闻", title(given.get()));

        // newIntent on the running activity must load the new url and title instead of keeping the
        // first page.
        given.newIntent(new Intent().putExtra("url", "http://localhost/notice").putExtra("title", "通知"));
        assertEquals("http://localhost/notice", shadowOf(webView(given.get())).getLastLoadedUrl());
        assertEquals("通知", title(given.get()));
    }

    @Test
    public void withNoNewerVersionTheSchoolInfoIsSavedAndTheH5HomeStays() {
        // With the release at versionCode 1, the test expects no update dialog.
        server.release().put("versionCode", 1);
        school(0);
        H5AppActivity home = open(new Intent()).get();
        // The school answer counts as handled once schoolName appears in prefs.
        await(() -> prefs().getString("schoolName", "").equals("一中"));

        // The school name becomes the single JPush tag.
        assertEquals(Collections.singleton("一中"), JPushInterface.getTags());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // With sysType 0 the user stays on this H5 screen.
        assertFalse(home.isFinishing());
    }

    @Test
    public void aNewerVersionShowsOneUpdateDialogWhoseDownloadOpensTheUrl() {
        // versionCode 2 comes with a version name, download URL and notes, all of which the dialog
        // must show.
        server.release().put("versionCode", 2);
        server.release().put("versionName", "2.0");
        server.release().put("downLoadUrl", "http://localhost/app-2.0.apk");
        server.release().put("instruction", "修复了跑步记录上传");
        school(0);
        H5AppActivity home = open(new Intent()).get();
        // Both conditions are awaited so that the version answer and the school answer have each
        // been handled, whichever arrives first.
        await(() -> home.getUpdateDialog() != null && prefs().getString("schoolName", "").equals("一中"));

        // Requiring exactly one dialog checks that the update prompt is not shown twice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title joins a fixed prefix with versionName 2.0.
        assertNotNull(find(dialog.getWindow().getDecorView(), "发现新版本 2.0"));
        assertNotNull(find(dialog.getWindow().getDecorView(), "修复了跑步记录上传"));
        // Tapping download opens the release's URL with ACTION_VIEW.
        find(dialog.getWindow().getDecorView(), "立即下载").performClick();
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(Uri.parse("http://localhost/app-2.0.apk"), download.getData());
    }

    @Test
    public void aSchoolOfSystemType1IsSavedRepointsTheServerAndOpensTheNativeHome() {
        // Only schoolServer answers with versionName school-server, so the getVersion call at the
        // end shows which server Http now uses.
        schoolServer.release().put("versionName", "school-server");
        school(1);
        H5AppActivity home = open(new Intent()).get();
        // With sysType 1 the screen finishes and hands over to the native home screen.
        await(home::isFinishing);

        assertEquals(SportsHomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The school record's urlSite, openId, sysType and isOpenKeep are copied into prefs as
        // serverUrl, appId, sysType and isOpenKeep.
        assertEquals(schoolServer.url(), prefs().getString("serverUrl", ""));
        assertEquals("wx-s1", prefs().getString("appId", ""));
        assertEquals(1, prefs().getInt("sysType", 0));
        assertEquals(1, prefs().getInt("isOpenKeep", 0));
        assertEquals(Collections.singleton("一中"), JPushInterface.getTags());
        // This call goes through Http directly, so it reaches whatever base URL the app set last.
        Map<String, Object> answer = Http.getApiService(ApiService.class).getVersion().blockingFirst();
        assertEquals("school-server", ((Map<?, ?>) answer.get("data")).get("versionName"));
    }

    @Test
    public void deniedStorageShowsItsDialogAndNotificationsOffLeadToTheirSettings() {
        // With notifications disabled, the screen shows its notification notice as it opens.
        shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        H5AppActivity home = open(new Intent()).get();

        // Phone state and both storage permissions are requested together, in this order.
        String[] asked = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(Arrays.asList(asked), Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        // Denying phone state and write storage while granting read storage still counts as a
        // storage denial and brings up the storage dialog.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您拒绝了应用必须的存储权限，可能导致应用无法运行"));

        // The notification notice was shown first, so it is dialog 0, while the storage dialog is
        // the latest.
        Dialog notice = ShadowDialog.getShownDialogs().get(0);
        find(notice.getWindow().getDecorView(), "去开启").performClick();
        // Its button opens the app's notification settings.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void finishedPageShowsItsTitleAndALoadErrorShowsTheEmptyViewWhoseTapReloads() {
        H5AppActivity home = open(new Intent().putExtra("url", "http://localhost/news")).get();
        WebView webView = webView(home);
        boolean[] mainFrame = {false};
        // A dynamic proxy builds the request: isForMainFrame reads mainFrame[0], so one object
        // serves both a sub-resource failure and a main-frame failure; getUrl returns the page,
        // other boolean methods return false, and everything else returns null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? (Object) mainFrame[0]
                        : method.getName().equals("getUrl") ? Uri.parse("http://localhost/news") : method.getReturnType() == boolean.class ? (Object) false : null);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, null); // an image of the page
        // A sub-resource failure, even one passed with a null error, must leave the page visible
        // once it finishes.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost/news");
        assertEquals(View.VISIBLE, home.findViewById(R.id.smart_web_view).getVisibility());
        // Next comes a main-frame host-lookup failure, which swaps the web view out for the empty
        // view.
        mainFrame[0] = true;
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_empty_view).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.smart_web_view).getVisibility());

        // Tapping the empty view reloads the WebView exactly once.
        home.findViewById(R.id.tv_empty_view).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // When the reload finishes, the page shows again and the toolbar takes the WebView's
        // title.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost/news");
        assertEquals(View.GONE, home.findViewById(R.id.tv_empty_view).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.smart_web_view).getVisibility());
        assertEquals(webView.getTitle(), title(home));
    }

    @Test
    public void theFileChooserHandsThePickedFilesToThePage() {
        H5AppActivity home = open(new Intent()).get();
        AtomicReference<Uri[]> handed = new AtomicReference<>();
        ValueCallback<Uri[]> callback = handed::set;
        // Returning true tells the WebView that the screen will answer the callback itself.
        assertTrue(shadowOf(webView(home)).getWebChromeClient().onShowFileChooser(webView(home), callback, null));

        // The picker is a chooser that wraps GET_CONTENT for images.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());
        // The result carries two picked items in ClipData instead of in getData, and both must
        // reach the page in order.
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://a/1")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://a/2")));
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertEquals(Arrays.asList(Uri.parse("content://a/1"), Uri.parse("content://a/2")), Arrays.asList(handed.get()));
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        H5AppActivity home = open(new Intent()).get();
        // Two history entries let the first back press go back inside the WebView instead of
        // closing the screen.
        shadowOf(webView(home)).pushEntryToHistory("http://www.school-portal.example");
        shadowOf(webView(home)).pushEntryToHistory("http://localhost/page2");
        home.onBackPressed();
        assertEquals(1, shadowOf(webView(home)).getGoBackInvocations());
        assertFalse(home.isFinishing());

        // With nothing left to go back to, back closes the screen.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /**
     * Fills the record the server returns for school s1; urlSite points at schoolServer, and
     * sysType chooses between staying on the H5 home (0) and opening the native home (1).
     */
    private void school(int sysType) {
        Map<String, Object> school = server.school("s1");
        school.put("schName", "一中");
        school.put("urlSite", schoolServer.url());
        school.put("openId", "wx-s1");
        school.put("sysType", sysType);
        school.put("isOpenKeep", 1);
    }

    /**
     * Aims the intent at H5AppActivity, builds and sets up the activity, then runs the main-looper
     * tasks already due, so the startup loads have been issued before the test reads the WebView.
     */
    private static ActivityController<H5AppActivity> open(Intent intent) {
        ActivityController<H5AppActivity> controller = Robolectric.buildActivity(H5AppActivity.class,
                intent.setClass(context(), H5AppActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Polls up to 500 times, moving the looper clock forward 100 ms and sleeping 20 ms per try so
     * that both delayed UI tasks and network threads make progress; afterwards it runs one more
     * second of looper time.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * login_user is the prefs file these tests seed before opening the screen and read back
     * afterwards.
     */
    private static SharedPreferences prefs() {
        return context().getSharedPreferences("login_user", Context.MODE_PRIVATE);
    }

    /**
     * The WebView sits inside the SmartWebView held by smart_web_view.
     */
    private static WebView webView(H5AppActivity home) {
        return ((cn.bluemobi.dylan.smartwebview.SmartWebView) home.findViewById(R.id.smart_web_view)).getWebView();
    }

    /**
     * String.valueOf turns a null title into text, so the comparison never throws.
     */
    private static String title(H5AppActivity home) {
        return String.valueOf(((Toolbar) home.findViewById(R.id.title_layout)).getTitle());
    }

}
