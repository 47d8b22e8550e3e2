package com.brirera.acsqzc.activity;

import static com.brirera.acsqzc.activity.CouponScreens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brirera.acsqzc.model.SeedingModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.ApiClient;
import server.CouponApiServer;

@RunWith(RobolectricTestRunner.class)
public class SearchGoodsActivityTest {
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

    /** Opens the search as the home list does; page 1 has answered when this returns. */
    private SearchGoodsActivity open(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchGoodsActivity.class)
                .putExtra("search_info", query).putExtra("title", "t");
        SearchGoodsActivity activity = Robolectric.buildActivity(SearchGoodsActivity.class, intent).setup().get();
        awaitAnswer(activity, 0);
        return activity;
    }

    private void awaitAnswer(SearchGoodsActivity activity, int sent) {
        await(activity, () -> server.received("seeding/search").size() > sent && !activity.loadingDialog.isShowing()
                && (!activity.adapter.getAllData().isEmpty() || activity.noMessageView.getParent() != null));
    }

    /** Taps a tab and returns the first search it sent. */
    private Map<String, String> click(SearchGoodsActivity activity, View tab) {
        int sent = server.received("seeding/search").size();
        tab.performClick();
        awaitAnswer(activity, sent);
        return server.received("seeding/search").get(sent);
    }

    private static List<String> titles(SearchGoodsActivity activity) {
        List<String> titles = new ArrayList<>();
        for (SeedingModel.ProductsBean product : activity.adapter.getAllData()) {
            titles.add(product.getTitle());
        }
        return titles;
    }

    @Test
    public void platformTabsAndSortsReloadPageOneWithTheirCodes() throws Exception {
        SearchGoodsActivity activity = open("");
        Map<String, String> first = server.received("seeding/search").get(0);
        assertEquals("1", first.get("merchant_type"));
        assertEquals("1", first.get("order_type"));
        assertEquals("1", first.get("page"));
        assertEquals("", first.get("query"));
        assertFalse(first.get("ak").isEmpty());
        assertEquals(10, activity.adapter.getAllData().size());

        Map<String, String> sent = click(activity, activity.jdTab);
        assertEquals("2", sent.get("merchant_type"));
        assertEquals("1", sent.get("page"));
        assertEquals("护眼台灯", titles(activity).get(0));
        // The unselected Taobao tab goes back to the plain colour.
        assertEquals(Color.parseColor("#FF4646"), activity.tbTab.getCurrentTextColor());
        assertEquals(Color.parseColor("#EB5F2A"), activity.jdTab.getCurrentTextColor());

        assertEquals("2", click(activity, activity.buySizeView).get("order_type"));
        assertEquals("移动电源", titles(activity).get(0));

        assertEquals("4", click(activity, activity.priceTab).get("order_type"));
        assertEquals("智能手环", titles(activity).get(0));
        assertEquals("3", click(activity, activity.priceView).get("order_type"));
        assertEquals("护眼台灯", titles(activity).get(0));

        activity.searchEdit.setText("键盘");
        sent = click(activity, activity.pddTab);
        assertEquals("3", sent.get("merchant_type"));
        assertEquals("1", sent.get("order_type"));
        assertEquals("键盘", sent.get("query"));

        // A tab tapped while the last tab's answer is on its way shows only its own page.
        List<String> pdd = titles(activity);
        activity.jdTab.performClick();
        CouponScreens.answeredInTheBackground(server, "seeding/search", server.received("seeding/search").size() + 1);
        click(activity, activity.pddTab);
        assertEquals(pdd, titles(activity));
        assertEquals(2, activity.page);
    }

    @Test
    public void pagingStopsAtTheFirstEmptyPage() {
        SearchGoodsActivity activity = open("");
        RecyclerView list = activity.recyclerView.getRecyclerView();
        CouponScreens.scrollToEnd(activity, list);
        await(activity, () -> server.received("seeding/search").size() == 2 && !activity.loadingDialog.isShowing());
        assertEquals("2", server.received("seeding/search").get(1).get("page"));
        assertEquals(10, activity.adapter.getAllData().size());
        assertEquals(View.VISIBLE, activity.noMoreText.getVisibility());
        CouponScreens.scrollToEnd(activity, list);
        await(activity, () -> activity.noMoreView.getParent() == list);
        assertEquals(2, server.received("seeding/search").size());
    }

    @Test
    public void noResultsShowTheEmptyViewOnceEvenWhenRepeated() {
        SearchGoodsActivity activity = open("没有这件");
        assertSame(activity.recyclerView, activity.noMessageView.getParent());
        assertEquals(View.GONE, activity.noMoreText.getVisibility());

        click(activity, activity.couponView);
        assertSame(activity.recyclerView, activity.noMessageView.getParent());

        activity.searchEdit.setText("杯");
        click(activity, activity.findViewById(com.brirera.acsqzc.R.id.tv_search));
        assertNull(activity.noMessageView.getParent());
        assertEquals(1, activity.adapter.getAllData().size());
    }

    @Test
    public void tappedProductOpensInItsAppOrShowsTheExpiredNotice() {
        CouponScreens.install("com.taobao.taobao");
        SearchGoodsActivity activity = open("");
        RecyclerView list = activity.recyclerView.getRecyclerView();

        CouponScreens.tapRow(activity, list, "保温杯大容量");
        await(activity, () -> server.received("seeding/coupon").size() == 1 && !activity.loadingDialog.isShowing());
        Map<String, String> sent = server.received("seeding/coupon").get(0);
        assertEquals("taobao://item.taobao.com/item.htm?id=1002", sent.get("sku_id"));
        assertEquals("com.taobao.taobao", sent.get("app"));
        assertEquals("保温杯大容量", sent.get("sku_name"));
        assertFalse(sent.get("sessionid").isEmpty());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("taobao://item.taobao.com/item.htm?id=1002", opened.getDataString());
        assertEquals("com.taobao.taobao", opened.getPackage());

        CouponScreens.tapRow(activity, list, "男士运动鞋");
        await(activity, () -> server.received("seeding/coupon").size() == 2 && !activity.loadingDialog.isShowing());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("万万没想到，这件商品优惠券已经失效了😭",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
