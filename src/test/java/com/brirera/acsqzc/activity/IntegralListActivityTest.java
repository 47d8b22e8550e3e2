package com.brirera.acsqzc.activity;

import static com.brirera.acsqzc.activity.CouponScreens.await;
import static com.brirera.acsqzc.activity.CouponScreens.logIn;
import static com.brirera.acsqzc.activity.CouponScreens.scrollToEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brirera.acsqzc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import server.CouponApiServer;
import util.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class IntegralListActivityTest {
    private CouponApiServer server;

    @Before
    public void startServer() throws Exception {
        server = CouponApiServer.start();
        ApiClient.changeBaseUrl(server.url());
        logIn(server, "13800138000");
        AppConfig.debug = true;
    }

    @After
    public void stopServer() {
        AppConfig.debug = false;
        server.stop();
    }

    @Test
    public void showsTotalAndPagesRecordsToTheEnd() {
        IntegralListActivity activity = Robolectric.buildActivity(IntegralListActivity.class).setup().get();
        // The load-more footer asks for the next pages until the server has no more.
        await(activity, () -> {
            scrollToEnd(activity, activity.recyclerView.getRecyclerView());
            return activity.page == 5 && !activity.hasMore;
        });
        assertEquals("233", activity.countText.getText().toString());
        assertEquals(23, activity.adapter.getAllData().size());
        assertEquals("我们是有底线的", ShadowToast.getTextOfLatestToast());
        assertEquals(4, server.received("seeding/points_list").size());

        activity.recyclerView.getRecyclerView().scrollToPosition(0);
        CouponScreens.layOut(activity);
        activity.findViewById(R.id.tv_to_comsume).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(AczkWebViewActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("积分兑换", shop.getStringExtra("title"));
        assertEquals("http://points.example/weixin/tb/pd/lp", shop.getStringExtra("url"));

        ShadowToast.reset();
        activity.findViewById(R.id.tv_text).performClick();
        await(activity, () -> "签到成功，积分+10".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
