/*
 * Lists the user's orders of one type page by page. Three tabs switch the type, pull-to-refresh
 * reloads, load-more pages through the results, and an empty view appears when the server reports
 * failure. The type comes from the type extra and the tabs change it. page and hasMore track
 * paging and are reset whenever the list is cleared. loadOrders is the single fetch path, and the
 * points total is filled from both the orders replies and a separate query on resume.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.AndroidScheduler;
import util.AppLog;
import util.SoundPlayer;

import callback.ConsumerCallback;

import adapters.OrderAdapter;

import dialog.LoadingDialog;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.OrderModel;
import com.brirera.acsqzc.samoneasyrecyclerview.SamonEasyRecyclerView;
import com.brirera.acsqzc.samoneasyrecyclerview.samonswipe.SamonSwipeRefreshLayout;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;

import api.ApiClient;

import recycler.AdapterListeners;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.recyclerview.widget.LinearLayoutManager;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * 我的订单
 */
public class SeedingOrderActivity extends BaseActivity2 implements View.OnClickListener, SamonSwipeRefreshLayout.OnRefreshListener {
    public ImageView backImage;//返回
    public TextView pointsText;
    public TextView goodsOrderText, wmOrderText, otherOrderText;//商品订单，外卖订单，其他订单
    public SamonEasyRecyclerView recyclerView;
    public OrderAdapter adapter;
    public View emptyView;
    public TextView emptyText, emptyActionText;
    /**
     * Sent as order_type. It is set from the intent extra, then set to 1, 2 or 3 by the tabs.
     */
    public String orderType;
    /**
     * The next page to request. It starts at 1 and rises by one after every reply, whatever its r
     * value, but not after a failure, so a failed page is asked for again.
     */
    public int page = 1;
    /**
     * The running orders request, kept so the next loadOrders can dispose of it.
     */
    private Disposable ordersRequest;
    /**
     * Cleared by an empty or unsuccessful reply. While it is false, load-more only pauses the
     * footer.
     */
    public boolean hasMore = true;
    public LoadingDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.argb(0, 0, 0, 0));
        setContentView(R.layout.fragment_seeding_order);
        setStatusBarFont(false);
        progressDialog = new LoadingDialog(this, R.style.progressDialog);
        // The dialog is closed only by replies, onResume and onStop, not by an outside touch.
        progressDialog.setCanceledOnTouchOutside(false);
        initViews();
        orderType = getIntent().getStringExtra("type");
        // The list, not the empty view, is shown before the first page arrives.
        setListVisible(true);

        loadOrders();
    }


    private void initViews() {
        backImage = findViewById(R.id.iv_back);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        goodsOrderText = findViewById(R.id.tv_goods_order);
        wmOrderText = findViewById(R.id.tv_wm_order);
        pointsText = findViewById(R.id.tv_gode_size);
        findViewById(R.id.tv_to_look).setOnClickListener(this);
        otherOrderText = findViewById(R.id.tv_other_order);
        goodsOrderText.setOnClickListener(this);
        wmOrderText.setOnClickListener(this);
        otherOrderText.setOnClickListener(this);
        emptyView = findViewById(R.id.include);
        emptyText = emptyView.findViewById(R.id.tv_no_item);
        emptyActionText = emptyView.findViewById(R.id.tv_to_seeding);
        emptyActionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SeedingOrderActivity.this, AczkWebViewActivity.class);
                intent.putExtra("url", "http://api.example/weixin/tb/pd/sn/2846/3");
                intent.putExtra("title", "每日种草攻略");
                startActivity(intent);
            }
        });
        recyclerView = findViewById(R.id.easyrecyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OrderAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setRefreshListener(this);
        // Runs when the list reaches the footer. Example: page 1 returns items, page becomes 2 and
        // the next scroll fetches page 2. If page 2 comes back empty, hasMore turns false and
        // later calls only pause the footer.
        adapter.setMore(R.layout.view_more, new AdapterListeners.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    loadOrders();
                } else {
                    adapter.pauseMore();
                }

            }
        });
        adapter.setNoMore(R.layout.view_nomore);
    }

    @Override
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        setStatusBarColor(this, color, 0);
        // 2048: force not fullscreen, 1024: fullscreen
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // layout stable | layout fullscreen
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void setStatusBarColor(Activity activity, @ColorInt int color, @IntRange(from = 0, to = 255) int alpha) {
        StatusBarUtil.setColor(activity, color, alpha);
    }

    @Override
    public void setStatusBarFont(boolean lightIcons) {
        View decorView = getWindow().getDecorView();
        // 9216 additionally asks for a light status bar
        if (lightIcons) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_goods_order) {
            page = 1;
            setListVisible(true);
            hasMore = true;
            adapter.stopMore();
            adapter.clear();
            adapter.notifyDataSetChanged();
            orderType = "1";
        } else if (v.getId() == R.id.tv_wm_order) {
            setListVisible(true);
            page = 1;
            hasMore = true;
            adapter.stopMore();
            adapter.clear();
            adapter.notifyDataSetChanged();
            orderType = "2";
        } else if (v.getId() == R.id.tv_other_order) {
            setListVisible(true);
            page = 1;
            hasMore = true;
            adapter.stopMore();
            adapter.clear();
            adapter.notifyDataSetChanged();
            orderType = "3";
        } else if (v.getId() == R.id.tv_to_look) {
            startActivity(new Intent(SeedingOrderActivity.this, IntegralListActivity.class));
            return;
        } else {
            return;
        }
        loadOrders();
    }

    private void loadOrders() {
        // The dialog is not shown once the activity is finishing.
        if (!isFinishing() && progressDialog != null) {
            progressDialog.show();
        }
        // The TreeMap makes Gson write the keys as ak, order_type, page, sessionid. page goes as a
        // string, for example "2".
        Map<String, Object> parames = new TreeMap<>();
        parames.put("ak", SoundPlayer.getAppKey());
        SoundPlayer.getInstance();
        parames.put("sessionid", SoundPlayer.getSessionId());
        parames.put("page", "" + page);
        parames.put("order_type", orderType);
        ApiClient apiClient = new ApiClient();
        Gson gson = new Gson();
        String json = gson.toJson(parames);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        // A page still on its way, for instance of the tab just left, is dropped.
        if (ordersRequest != null) ordersRequest.dispose();
        ordersRequest = apiClient.queryOrders(requestBody).observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<OrderModel>() {
                    @Override
                    public void accept(OrderModel orderModel) throws Exception {
                        AppLog.log("IntegralListActivity", orderModel.toString());
                        // page advances before r is checked, so even an unsuccessful reply moves
                        // the page number on.
                        page++;
                        // r of 1 with items appends them. r of 1 with no items ends paging but
                        // keeps the list. Any other r ends paging and shows the empty view.
                        if (orderModel.getR() == 1) {
                            setListVisible(true);
                            if (orderModel.getOrder_list().size() != 0) {
                                refreshOrders(orderModel);
                            } else {
                                adapter.stopMore();
                                hasMore = false;
                            }
                        } else {
                            adapter.stopMore();
                            setListVisible(false);
                            hasMore = false;
                        }
                        // Both this reply and loadPoints write pointsText, so whichever finishes
                        // last is what the user sees.
                        pointsText.setText(orderModel.getPoints());
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLog.log("OrderFragment", throwable.getMessage());
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Appends instead of replacing, so each caller that starts again at page 1 clears the adapter
     * first.
     */
    private void refreshOrders(OrderModel orderModel) {
        adapter.addAll(orderModel.getOrder_list());
        adapter.notifyDataSetChanged();
    }

    /**
     * Exactly one of the list and the empty view is visible afterwards.
     */
    private void setListVisible(boolean visible) {
        if (visible) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        page = 1;
        hasMore = true;
        adapter.stopMore();
        adapter.clear();
        adapter.notifyDataSetChanged();
        loadOrders();
    }


    @Override
    public void onResume() {
        // onResume also runs right after onCreate, so this closes the dialog opened by the first
        // loadOrders before that page arrives.
        super.onResume();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        loadPoints();
    }

    @Override
    public void onStop() {
        // Closes the dialog when the activity stops, so it is not left showing.
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Same query as in SeedingMyActivity: only a reply with r equal to 1 updates the text, and
     * failures are only logged.
     */
    private void loadPoints() {
        Map<String, Object> parames = new TreeMap<>();
        parames.put("ak", SoundPlayer.getAppKey());
        SoundPlayer.getInstance();
        parames.put("sessionid", SoundPlayer.getSessionId());
        ApiClient apiClient = new ApiClient();
        Gson gson = new Gson();
        String json = gson.toJson(parames);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), json);
        apiClient.queryPoints(requestBody)
                .observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.getInt("r") == 1) {
                            pointsText.setText(jsonObject.getString("points"));
                        }
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLog.log("SeedingMainActivity", throwable.getMessage());
                    }
                });
    }
}
