/*
 * Tests the launcher screen against a local CouponApiServer. It covers the first list page under
 * the header rows, the cached list shown when the server is down, and load-more paging until an
 * empty page. It also covers pull-to-refresh, opening a tapped product, the search box and the
 * permission bar. The activity's page field holds the next page to request, so page == 2 means
 * page 1 has answered; hasMore turns false once a page comes back empty. CouponScreens supplies
 * await, scrolling, row taps and package installs, and server.received(path) lists each request's
 * parameters in order.
 */
package com.brirera.acsqzc.activity;

import static com.brirera.acsqzc.activity.CouponScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.brirera.acsqzc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import api.ApiClient;
import header.SeedingHeader;
import server.CouponApiServer;
import util.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class SeedingMainActivityTest {
    private CouponApiServer server;

    @Before
    public void startServer() throws Exception {
        server = CouponApiServer.start();
        ApiClient.changeBaseUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the launcher; page 1 has answered when this returns. */
    private SeedingMainActivity open() {
        // setup() runs the activity through create, start and resume, which sends the first list
        // request.
        SeedingMainActivity activity = Robolectric.buildActivity(SeedingMainActivity.class).setup().get();
        await(activity, () -> activity.page == 2);
        return activity;
    }

    private RecyclerView list(SeedingMainActivity activity) {
        return activity.recyclerView.getRecyclerView();
    }

    @Test
    public void opensWithHeaderAndPageOneThenShowsTheCacheAtTheNextOpen() {
        SeedingMainActivity activity = open();
        Map<String, String> sent = server.received("seeding/list").get(0);
        assertEquals("1", sent.get("page"));
        // Both the ak and sessionid parameters must be non-empty on the list request.
        assertFalse(sent.get("ak").isEmpty());
        assertFalse(sent.get("sessionid").isEmpty());
        Map<String, String> state = server.received("seeding/mobile_state").get(0);
        // The mobile_state request carries the same ak as the list request, and version 1.0.
        assertEquals(sent.get("ak"), state.get("ak"));
        assertEquals("1.0", state.get("version"));
        // The header rows, then the 10 products of page 1.
        assertEquals(SeedingHeader.ROWS + 10, activity.adapter.getAllData().size());
        // The first product row sits right after the header rows, at index SeedingHeader.ROWS.
        assertEquals("纯棉短袖T恤", activity.adapter.getAllData().get(SeedingHeader.ROWS).getTitle());
        assertTrue(activity.findViewById(R.id.banner).isShown());
        // The page is stored under the seeding_data preference, which the next open reads back.
        assertTrue(PreferenceHelper.getInstance().getString("seeding_data").contains("办公椅靠垫"));
        assertEquals("精选各大平台的省钱福利", activity.titleView.getText().toString());

        // With the server stopped, the new activity only runs create(); its 13 rows can come only
        // from the cached seeding_data, with the cached product at index 12.
        server.stop();
        SeedingMainActivity again = Robolectric.buildActivity(SeedingMainActivity.class).create().get();
        assertEquals(13, again.adapter.getAllData().size());
        assertEquals("办公椅靠垫", again.adapter.getAllData().get(12).getTitle());
    }

    @Test
    public void loadingMoreAppendsPagesUntilAnEmptyPageThenRefreshReloadsPageOne() {
        SeedingMainActivity activity = open();
        // Each pass scrolls to the end and waits until request number page is recorded and page
        // has advanced. It also stops waiting once hasMore drops, so the loop cannot hang on the
        // empty page.
        for (int page = 2; page <= 4; page++) {
            int wanted = page;
            CouponScreens.scrollToEnd(activity, list(activity));
            await(activity, () -> server.received("seeding/list").size() == wanted && activity.page == wanted + 1
                    || !activity.hasMore);
        }
        // Pages 2 and 3 added products and page 4 came back empty: 24 products in all sit under
        // the header rows.
        assertEquals(4, server.received("seeding/list").size());
        assertEquals("4", server.received("seeding/list").get(3).get("page"));
        assertFalse(activity.hasMore);
        assertEquals(SeedingHeader.ROWS + 24, activity.adapter.getAllData().size());
        // A further scroll after hasMore is false shows the bottom footer text and sends no fifth
        // request.
        CouponScreens.scrollToEnd(activity, list(activity));
        await(activity, () -> "我们是有底线的".equals(lastRowText(activity)));
        assertEquals(4, server.received("seeding/list").size());

        // onRefresh requests page 1 again, sets page back to 2 and hasMore to true, and replaces
        // the list with 13 rows rather than appending.
        activity.onRefresh();
        await(activity, () -> server.received("seeding/list").size() == 5 && activity.page == 2);
        assertEquals("1", server.received("seeding/list").get(4).get("page"));
        assertTrue(activity.hasMore);
        assertEquals(13, activity.adapter.getAllData().size());
    }

    private static String lastRowText(SeedingMainActivity activity) {
        RecyclerView list = activity.recyclerView.getRecyclerView();
        // The last attached child of the list; the method returns null unless that child is a
        // TextView, so the await keeps polling until the footer is laid out.
        View last = list.getChildAt(list.getChildCount() - 1);
        return last instanceof TextView ? ((TextView) last).getText().toString() : null;
    }

    @Test
    public void tappedProductOpensInItsAppOrShowsTheExpiredNotice() {
        // The package is installed before the screen opens, so the product's app link can be sent
        // to it.
        CouponScreens.install("com.taobao.taobao");
        SeedingMainActivity activity = open();

        CouponScreens.tapRow(activity, list(activity), "保温杯大容量");
        // Waits for both the link request and the loading dialog to close, so whatever the reply
        // triggers has already happened.
        await(activity, () -> server.received("seeding/link").size() == 1 && !activity.loadingDialog.isShowing());
        Map<String, String> sent = server.received("seeding/link").get(0);
        // The request sends the product's link as sku_id and its title as sku_name.
        assertEquals("taobao://item.taobao.com/item.htm?id=1002", sent.get("sku_id"));
        assertEquals("保温杯大容量", sent.get("sku_name"));
        // The product is started through the application context, so the started intent is read
        // from the application shadow rather than the activity's.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("taobao://item.taobao.com/item.htm?id=1002", opened.getDataString());
        assertEquals("com.taobao.taobao", opened.getPackage());

        // This product's link reply leads to the expired-coupon dialog instead, and nothing is
        // started.
        CouponScreens.tapRow(activity, list(activity), "男士运动鞋");
        await(activity, () -> server.received("seeding/link").size() == 2 && !activity.loadingDialog.isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("万万没想到，这件商品优惠券已经失效了\uD83D\uDE2D",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void searchBoxOpensTheSearchWithTheText() {
        SeedingMainActivity activity = open();
        ((EditText) activity.findViewById(R.id.et_search)).setText("杯");
        // The search intent carries the typed text under search_info and AppConfig.appName as its
        // title.
        activity.findViewById(R.id.tv_search).performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchGoodsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("杯", search.getStringExtra("search_info"));
        assertEquals(util.AppConfig.appName, search.getStringExtra("title"));
    }

    @Test
    public void missingPermissionsShowTheBarAfterOneAndAHalfSecondsUnlessTheModelIsSwitchedOff() {
        ActivityController<SeedingMainActivity> controller = Robolectric.buildActivity(SeedingMainActivity.class).setup();
        SeedingMainActivity activity = controller.get();
        // At 1.4 s the bar is still hidden and by 1.6 s it shows, so its delay falls between the
        // two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(View.GONE, activity.snackbarLayout.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, activity.snackbarLayout.getVisibility());
        assertEquals(util.AppConfig.appName + "发生故障，需要手动开启",
                ((TextView) activity.findViewById(R.id.tv_content)).getText().toString());

        // Tapping the bar hides it and opens the permission screen.
        activity.snackbarLayout.performClick();
        assertEquals(View.GONE, activity.snackbarLayout.getVisibility());
        assertEquals(AccessibiltyPermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A phone model the server switches off keeps the bar away.
        org.robolectric.shadows.ShadowBuild.setModel("TOAST-MODEL");
        // The second activity sends the second mobile_state request, with the model lowercased.
        // Once the mobile_state preference is true, 2 s pass and the bar stays hidden.
        SeedingMainActivity other = open();
        await(other, () -> PreferenceHelper.getInstance().getBoolean("mobile_state"));
        assertEquals("toast-model", server.received("seeding/mobile_state").get(1).get("mobile"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, other.snackbarLayout.getVisibility());
    }
}
