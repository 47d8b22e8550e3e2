/*
 * Tests the win-record screen against a local CouponApiServer. Logged out, the first page comes
 * back empty and the empty view leads to the strategy page. Logged in, three records load, and
 * onRefresh requests page 1 again. page == 2 means the first page has answered, and isMore false
 * means the end of the list was reached.
 */
package com.brirera.acsqzc.activity;

import static com.brirera.acsqzc.activity.CouponScreens.await;
import static com.brirera.acsqzc.activity.CouponScreens.logIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.ApiClient;
import server.CouponApiServer;

@RunWith(RobolectricTestRunner.class)
public class SeedingWinRecordActivityTest {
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

    @Test
    public void noRecordsShowsEmptyViewLeadingToStrategy() {
        SeedingWinRecordActivity activity = Robolectric.buildActivity(SeedingWinRecordActivity.class).setup().get();
        // Logged out, page reaching 2 means the first, empty reply has been handled.
        await(activity, () -> activity.page == 2);
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertEquals("暂时没有中奖记录", activity.emptyText.getText().toString());
        activity.tv_to_seeding.performClick();
        Intent strategy = shadowOf(activity).getNextStartedActivity();
        assertEquals(AczkWebViewActivity.class.getName(), strategy.getComponent().getClassName());
        assertEquals("每日种草攻略", strategy.getStringExtra("title"));
    }

    @Test
    public void listsRecordsAndReloadsOnPull() throws Exception {
        logIn(server, "13800138000");
        SeedingWinRecordActivity activity = Robolectric.buildActivity(SeedingWinRecordActivity.class).setup().get();
        // Waits for all three records and for isMore to drop, so no further page is pending.
        await(activity, () -> activity.adapter.getAllData().size() == 3 && !activity.isMore);
        assertEquals(View.VISIBLE, activity.recyclerView.getVisibility());
        assertEquals("5元无门槛优惠券", activity.adapter.getAllData().get(0).getTitle());
        // The count before refresh makes index sent the refresh's own request.
        int sent = server.received("seeding/win_record").size();
        activity.onRefresh();
        // The list returning to 3 rows shows the refresh replaced the records rather than
        // appending to them.
        await(activity, () -> server.received("seeding/win_record").size() > sent && activity.adapter.getAllData().size() == 3);
        assertEquals("1", server.received("seeding/win_record").get(sent).get("page"));
    }
}
