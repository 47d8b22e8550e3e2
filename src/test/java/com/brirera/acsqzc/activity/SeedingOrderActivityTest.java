/*
 * Tests the orders screen against a local CouponApiServer, with a user logged in during setup. The
 * activity opens on the tab named by the type extra and pages orders through the load-more footer
 * until an empty page clears hasMore. It reloads from page 1 on refresh and reloads again when a
 * tab switch changes order_type. awaitAll scrolls inside the polled condition so every poll can
 * trigger the next page; awaitPages waits for a count of recorded orders requests.
 */
package com.brirera.acsqzc.activity;

import static com.brirera.acsqzc.activity.CouponScreens.await;
import static com.brirera.acsqzc.activity.CouponScreens.logIn;
import static com.brirera.acsqzc.activity.CouponScreens.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.brirera.acsqzc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import api.ApiClient;
import server.CouponApiServer;

@RunWith(RobolectricTestRunner.class)
public class SeedingOrderActivityTest {
    private CouponApiServer server;

    @Before
    public void startServer() throws Exception {
        server = CouponApiServer.start();
        ApiClient.changeBaseUrl(server.url());
        // Logs in before each test so order requests run for a user whose points the server
        // reports as 233.
        logIn(server, "13800138000");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The load-more footer asks for the next pages until one comes back empty. */
    private static void awaitAll(SeedingOrderActivity activity, int orders) {
        await(activity, () -> {
            // Scrolling sits inside the condition because each new page needs its own scroll; a
            // single scroll before waiting would stop after one page.
            scrollToEnd(activity, activity.recyclerView.getRecyclerView());
            return activity.adapter.getAllData().size() == orders && !activity.hasMore;
        });
    }

    private void awaitPages(SeedingOrderActivity activity, int pages) {
        await(activity, () -> server.received("seeding/orders").size() >= pages);
    }

    @Test
    public void pagesOrdersOfEachTypeAndShowsPoints() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeedingOrderActivity.class).putExtra("type", "1");
        SeedingOrderActivity activity = Robolectric.buildActivity(SeedingOrderActivity.class, intent).setup().get();
        // Type 1 yields 12 orders in all, and the third request asked for page 3 with order_type
        // 1.
        awaitAll(activity, 12);
        await(activity, () -> activity.pointsText.getText().toString().equals("233"));
        List<Map<String, String>> sent = server.received("seeding/orders");
        assertEquals("3", sent.get(2).get("page"));
        assertEquals("1", sent.get(2).get("order_type"));

        // Refresh starts again at page 1 and then pages back up to the same 12 orders.
        activity.onRefresh();
        awaitPages(activity, 4);
        assertEquals("1", server.received("seeding/orders").get(3).get("page"));
        awaitAll(activity, 12);

        // The count before the tab switch makes index tabSent the new tab's first request.
        int tabSent = server.received("seeding/orders").size();
        activity.wmOrderText.performClick();
        await(activity, () -> activity.adapter.getAllData().size() == 2);
        assertEquals("2", server.received("seeding/orders").get(tabSent).get("order_type"));
        assertEquals("黄焖鸡米饭", activity.adapter.getAllData().get(0).getTitle());

        activity.otherOrderText.performClick();
        // The third tab has no orders: the empty view shows, the list hides, and the points text
        // is kept.
        await(activity, () -> activity.emptyView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.recyclerView.getVisibility());
        assertEquals("233", activity.pointsText.getText().toString());

        // A tab tapped while the last tab's page is on its way shows only its own orders.
        activity.goodsOrderText.performClick();
        CouponScreens.answeredInTheBackground(server, "seeding/orders", server.received("seeding/orders").size() + 1);
        activity.wmOrderText.performClick();
        await(activity, () -> activity.adapter.getAllData().size() == 2 && !activity.progressDialog.isShowing());
        // page 2 means only the first page of the wmOrderText tab has been loaded since the
        // switch.
        assertEquals(2, activity.page);
        activity.otherOrderText.performClick();
        await(activity, () -> activity.emptyView.getVisibility() == View.VISIBLE);
        // The empty view's action opens the strategy web page.
        activity.emptyActionText.performClick();
        Intent strategy = shadowOf(activity).getNextStartedActivity();
        assertEquals(AczkWebViewActivity.class.getName(), strategy.getComponent().getClassName());
        assertEquals("每日种草攻略", strategy.getStringExtra("title"));

        activity.findViewById(R.id.tv_to_look).performClick();
        Intent points = shadowOf(activity).getNextStartedActivity();
        assertNotNull(points);
        assertEquals(IntegralListActivity.class.getName(), points.getComponent().getClassName());
    }
}
