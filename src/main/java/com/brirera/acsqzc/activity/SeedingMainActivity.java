/*
 * Shows a paged, pull-to-refresh list of discounted products, and opens a chosen product through a
 * link fetched from the server. onCreate starts a page-1 request, and initView draws any list
 * cached from an earlier run. Each page-1 response is saved as JSON in preferences and redrawn
 * through loadCachedData and setupView, while later pages are appended straight to the adapter.
 * The page and hasMore fields carry paging state between requestList, the load-more listener and
 * onRefresh. A separate request stores a device flag that the delayed runnable reads before
 * showing or hiding the permission bar, and the header's banner pager follows the activity
 * lifecycle.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.AndroidScheduler;
import util.AppConfig;
import util.AppLog;
import util.DeviceUtils;
import util.EventTracker;
import util.PermissionHelper;
import util.PreferenceHelper;
import util.ProductOpener;
import util.SoundPlayer;

import callback.ConsumerCallback;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ProductAdapter;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.adapter.AutoScrollViewPager;
import com.brirera.acsqzc.model.SeedingModel;
import com.brirera.acsqzc.samoneasyrecyclerview.SamonEasyRecyclerView;
import com.brirera.acsqzc.samoneasyrecyclerview.samonswipe.SamonSwipeRefreshLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import header.SeedingHeader;

import recycler.AdapterListeners;

import api.ApiClient;

import dialog.LoadingDialog;

import dialog.CommonDialog;

import config.BuildInfo;

/**
 * Acts as the list's own refresh listener: initView registers it on the recycler view, so a
 * pull-down calls onRefresh.
 */
public class SeedingMainActivity extends BaseActivity2 implements SamonSwipeRefreshLayout.OnRefreshListener {

    /**
     * Created in onCreate before any request or list setup, so the callbacks that later show or
     * dismiss it find it set.
     */
    public LoadingDialog loadingDialog;
    /**
     * Next page to request: requestList sends it and increments it after each response with r ==
     * 1, so it is 2 after the first load; onRefresh puts it back to 1, which makes the next
     * response replace the list instead of appending.
     */
    public int page = 1; //页码
    public static final String TAG = "SeedingMainActivity";
    /**
     * Cleared when a later page comes back empty or any response has r other than 1; while it is
     * false, load-more pauses instead of requesting, until onRefresh sets it again.
     */
    public boolean hasMore = true;
    public RelativeLayout snackbarLayout;
    public SamonEasyRecyclerView recyclerView;
    public ProductAdapter adapter;
    /**
     * Null until the header's dissCallBack hands over its pager, so every lifecycle use checks for
     * null first.
     */
    public AutoScrollViewPager bannerPager;
    public TextView titleView;
    /**
     * Bound to the looper of the thread that constructs the activity, so the posted runnable runs
     * there and may touch views.
     */
    public Handler handler = new Handler();
    /**
     * When the stored mobile_state flag is true, the bar is left as it is; otherwise the bar is
     * visible only while PermissionHelper reports the permission missing.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            boolean state = PreferenceHelper.getInstance().getBoolean("mobile_state");
            if (state) {
                return;
            }
            if (PermissionHelper.getInstance().hasPermission()) {
                snackbarLayout.setVisibility(View.GONE);
            } else {
                snackbarLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Asks the server for the product's link, then either opens it or tells the user the coupon is
     * gone. The params go into a TreeMap, so the JSON body lists its keys in sorted order (ak,
     * sessionid, sku_id, sku_name); sku_id is filled from the bean's deeplink. The request runs on
     * the io scheduler and both callbacks on the main thread, which lets them touch the dialog.
     */
    private void redeemProduct(SeedingModel.ProductsBean productsBean) {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        Map<String, String> params = new TreeMap<>();
        params.put("ak", SoundPlayer.getAppKey());
        params.put("sku_id", productsBean.getDeeplink());
        SoundPlayer.getInstance();
        params.put("sessionid", SoundPlayer.getSessionId());
        params.put("sku_name", productsBean.getTitle());
        ApiClient apiClient = new ApiClient();
        Gson gson = new Gson();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), gson.toJson(params));
        apiClient.getProductLink(requestBody).observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<SeedingModel.ProductsBean>() {
                    @Override
                    public void accept(SeedingModel.ProductsBean productsBean) throws Exception {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // Only r == 1 counts as a usable link; any other value shows the
                        // expired-coupon notice, whose button callbacks are empty.
                        if (productsBean.getR() == 1) {
                            try {
                                // A failure while opening is only logged, so the user sees nothing
                                // and the dialog is already dismissed.
                                openTaoBao(productsBean);
                            } catch (Exception e) {
                                AppLog.log(TAG, e.getMessage());

                            }
                        } else {
                            CommonDialog.show(SeedingMainActivity.this, "温馨提示：",
                                    "万万没想到，这件商品优惠券已经失效了\uD83D\uDE2D", "好的", false, new CommonDialog.Callback() {
                                        @Override
                                        public void clickPositive() {

                                        }

                                        @Override
                                        public void clickNegative() {
                                        }
                                    });
                        }
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A network or parse error is logged and the dialog dismissed; no message
                        // reaches the user.
                        AppLog.log(TAG, throwable.getMessage());
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * 刷新数据
     */
    private void setupView(SeedingModel model) {
        AppLog.log(TAG, "initsetview");
        // Three empty beans are put in front of the products: after the first two inserts the size
        // is at least 2, so the size check passes. A list of 10 products becomes 13 rows, with the
        // first real product at index 3.
        model.getProducts().add(0, new SeedingModel.ProductsBean());
        model.getProducts().add(0, new SeedingModel.ProductsBean());
        if (model.getProducts().size() != 0) {
            model.getProducts().add(0, new SeedingModel.ProductsBean());
        }
        // The header and its callbacks are attached only while the adapter holds no rows, as on
        // the first display, and the adapter is then set on the recycler again.
        if (adapter.getAllData().size() == 0) {
            adapter.setHeader(model, new SeedingHeader.Callback() {


                @Override
                public void dissCallBack(AutoScrollViewPager autoScrollViewPager) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    bannerPager = autoScrollViewPager;
                }

                // Receives the header's own product-link result and handles it as redeemProduct
                // does; the unguarded dismiss relies on onCreate having created the dialog before
                // any header exists.
                @Override
                public void requestSuccessCallBack(SeedingModel.ProductsBean bean) {
                    loadingDialog.dismiss();
                    if (bean.getR() == 1) {
                        try {
                            openTaoBao(bean);
                        } catch (Exception e) {
                            AppLog.log(TAG, e.getMessage());

                        }
                    } else {
                        CommonDialog.show(SeedingMainActivity.this, "温馨提示：",
                                "万万没想到，这件商品优惠券已经失效了\uD83D\uDE2D", "好的", false, new CommonDialog.Callback() {
                                    @Override
                                    public void clickPositive() {

                                    }

                                    @Override
                                    public void clickNegative() {
                                    }
                                });
                    }
                }

                @Override
                public void showCallBack() {
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                }

                @Override
                public void startSearch(String etInfo) {
                    Intent intent = new Intent(SeedingMainActivity.this, SearchGoodsActivity.class);
                    intent.putExtra("search_info", etInfo);
                    intent.putExtra("title", AppConfig.appName);
                    startActivity(intent);
                }
            });
            recyclerView.setAdapter(adapter);
        }
        // This method always replaces the rows; page 2 onwards is appended by requestList's addAll
        // instead.
        adapter.clear();
        adapter.addAll(model.getProducts());
        adapter.notifyDataSetChanged();
        adapter.setNoMore(R.layout.view_no_more_item_one);
        // hasMore decides whether reaching the footer fetches the next page or pauses the footer.
        adapter.setMore(R.layout.view_more, new AdapterListeners.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                AppLog.log(TAG, "onLoadMore");
                if (hasMore) {
                    requestList();
                } else {
                    adapter.pauseMore();
                }
            }
        });
        // A click on a product row passes the bean at that adapter position to redeemProduct.
        adapter.setOnItemClickListener(new AdapterListeners.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The header rows added at the top of setupView carry no product.
                if (position < SeedingHeader.ROWS) {
                    return;
                }
                SeedingModel.ProductsBean beans = adapter.getAllData().get(position);
                redeemProduct(beans);
            }
        });
    }

    private void openTaoBao(SeedingModel.ProductsBean dataBean) {
        AppLog.log(TAG, "startTaoBao");
        // Uses the application context from SoundPlayer rather than this activity.
        ProductOpener.getInstance().open(SoundPlayer.getAppContext(), dataBean);
    }

    /**
     * 网络请求
     */
    private void requestList() {
        // Fetches the page held in the page field. With r == 1, a first page is saved under
        // seeding_data and redrawn through loadCachedData, so fresh and cached data share one
        // path; a later page is appended, or ends paging when empty. page is incremented only in
        // the r == 1 branch.
        Map<String, String> params = new TreeMap<>();
        params.put("ak", SoundPlayer.getAppKey());
        SoundPlayer.getInstance();
        params.put("sessionid", SoundPlayer.getSessionId());
        params.put("page", page + "");
        ApiClient apiClient = new ApiClient();
        Gson gson = new Gson();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), gson.toJson(params));
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        apiClient.getSeedingList(requestBody).observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<SeedingModel>() {
                    @Override
                    public void accept(SeedingModel model) throws Exception {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        if (model.getR() == 1) {
                            if (AppConfig.debug) {
                                SoundPlayer.getInstance();
                                Toast.makeText(SeedingMainActivity.this, "请求成功sessionId = " + SoundPlayer.getSessionId(), Toast.LENGTH_SHORT).show();
                            }
                            Gson gson = new Gson();
                            String modelStr = gson.toJson(model);
                            AppLog.log(TAG, "appStatistics model =" + modelStr);
                            // page == 1 covers both the first load and a pull-to-refresh, because
                            // onRefresh resets page.
                            if (page == 1) {
                                AppLog.log(TAG, "有数据");
                                // An empty or missing adapter needs no clearing; otherwise the old
                                // rows are removed before the saved model is redrawn.
                                if (adapter == null || adapter.getAllData().size() == 0) {
                                } else {
                                    adapter.clear();
                                    adapter.notifyDataSetChanged();
                                }
                                PreferenceHelper.getInstance().putString("seeding_data", modelStr);
                                loadCachedData();
                            } else {
                                // An empty later page means the end: the footer is stopped and
                                // hasMore is cleared, so load-more stops requesting.
                                if (model.getProducts().size() == 0) {
                                    adapter.stopMore();
                                    hasMore = false;
                                } else {
                                    adapter.addAll(model.getProducts());

                                }
                            }
                            page++;
                        } else {
                            AppLog.log(TAG, "么有数据 model.getR()=" + model.getR());
                            // Any r other than 1, on any page, ends paging the same way as an
                            // empty page, and page is not incremented.
                            adapter.stopMore();
                            hasMore = false;
                            try {
                                if (AppConfig.debug) {
                                    Toast.makeText(SeedingMainActivity.this, "请求成功 r=0", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed request leaves page and hasMore unchanged, so the next
                        // load-more or refresh asks for the same page again.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        try {
                            if (AppConfig.debug) {
                                Toast.makeText(SeedingMainActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {

                        }
                        AppLog.log(TAG, throwable.getMessage());
                    }
                });
    }

    //读取本地缓存的数据
    private void loadCachedData() {
        AppLog.log(TAG, "getData");
        // A null or empty cache does nothing, so on a first run the list stays empty until
        // requestList saves a response; otherwise the stored JSON is parsed back into a
        // SeedingModel and drawn.
        String data_tree = PreferenceHelper.getInstance().getString("seeding_data");
        if (!TextUtils.isEmpty(data_tree)) {
            SeedingModel model = new Gson().fromJson(data_tree, new TypeToken<SeedingModel>() {
            }.getType());
            setupView(model);
        }
    }

    private void syncMobileState() {
        // Sends the app key, the lower-cased device model and the build version. mobile_state is
        // stored as true when the reply has r == 1 and toast == 1, and as false when r == 1 and
        // toast is anything else. With another r, or on failure, the flag keeps its earlier value.
        Map<String, String> params = new TreeMap<>();
        params.put("ak", SoundPlayer.getAppKey());
        params.put("mobile", DeviceUtils.getDeviceModel().toLowerCase());
        params.put("version", BuildInfo.version + "");
        ApiClient apiClient = new ApiClient();
        Gson gson = new Gson();
        apiClient.checkMobileState(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), gson.toJson(params)))
                .observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        JSONObject json = new JSONObject(s);
                        int r = json.getInt("r");
                        if (r == 1) {
                            int toast = json.getInt("toast");
                            if (toast == 1) {
                                PreferenceHelper.getInstance().putBoolean("mobile_state", true);
                            } else {
                                PreferenceHelper.getInstance().putBoolean("mobile_state", false);

                            }

                        }
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    /**
     * Wires up the list, its adapter and the permission bar, then draws any cached list so content
     * shows before the network reply.
     */
    private void initView() {
        AppLog.log(TAG, "加载initview");
        recyclerView = findViewById(R.id.easyrecyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshListener(this);
        adapter = new ProductAdapter(this);
        snackbarLayout = findViewById(R.id.sncakbar_relativeLayout);
        TextView textView = findViewById(R.id.tv_content);
        textView.setText(AppConfig.appName + "发生故障，需要手动开启");
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 隐藏键盘
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    InputMethodManager manager = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null) {
                        manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });

        // Tapping the bar hides it and opens AccessibiltyPermissionActivity; the runnable shows it
        // again on a later resume if the permission is still missing and mobile_state is not true.
        snackbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbarLayout.setVisibility(View.GONE);
                startActivity(new Intent(SeedingMainActivity.this, AccessibiltyPermissionActivity.class));
            }
        });
        // Attached here even with no data; setupView sets it again when it adds the header.
        recyclerView.setAdapter(adapter);
        titleView = findViewById(R.id.tv_title);
        Spanned spanned = Html.fromHtml("精选各大平台的省钱福利");
        titleView.setText(spanned);
        loadCachedData();

    }


    /**
     * Pulses and rocks a view: scale runs 0.8, 1, 0.8, 1, 0.8 and rotation runs 0, 10, 0, -10, 0
     * degrees, all three together. A null view is ignored.
     */
    public static void startShakeByViewAnim(View v) {
        if (v == null) {
            return;
        }
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 0.8f, 1, 0.8f, 1, 0.8f);
        // Nothing here ever stops the animation.
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleX.setDuration(1200);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 0.8f, 1, 0.8f, 1, 0.8f);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setDuration(1200);
        ObjectAnimator ro = ObjectAnimator.ofFloat(v, "rotation", 0, 10, 0, -10, 0);
        ro.setRepeatCount(ValueAnimator.INFINITE);
        ro.setDuration(1200);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY, ro);
        // The set's duration is applied to each child, so all three share the 1200 ms cycle.
        set.setDuration(1200);
        set.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.argb(0, 0, 0, 0));
        setContentView(R.layout.activity_seeding_shop_main);

        syncMobileState();
        setStatusBarFont(false);
        // Created before requestList and initView, so both can show it.
        loadingDialog = new LoadingDialog(this, R.style.progressDialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        // The list request starts before initView creates the adapter, so its callbacks need the
        // reply to arrive after this method returns; the cache drawn by initView is then replaced
        // by the response.
        requestList();
        initView();
        EventTracker.getInstance().onEvent(this, "to_seeding");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerPager != null) {
            bannerPager.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The permission check posted by onResume is posted again there.
        handler.removeCallbacks(runnable);
        // Auto-scroll stops while the activity is paused and restarts in onResume.
        if (bannerPager != null) {
            bannerPager.stopAutoScroll();
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        try {
            // Resetting page to 1 makes the response replace the list rather than append to it,
            // and hasMore is set again so that later load-more calls fetch pages.
            page = 1;
            AppLog.log(TAG, "刷新");
            hasMore = true;
            adapter.stopMore();
            requestList();
        } catch (Exception e) {
            AppLog.log(TAG, "onRefresh Exception=" + e.getMessage());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission check runs 1.5 s after each resume, and onPause removes it if the
        // activity leaves sooner.
        handler.postDelayed(runnable, 1500);
        // The loading dialog is dismissed on every resume, including the first one right after
        // onCreate.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (bannerPager != null) {
            bannerPager.startAutoScroll();
        }
    }
}
