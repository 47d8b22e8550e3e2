/*
 * Searches products for a query passed in the intent and shows them as a paged list, with header
 * tabs that choose a merchant type and a sort order. Every tab or search click goes through
 * onClick, which updates merchantType and orderType via selectPlatform and selectOrder, resets
 * paging and clears the adapter, then calls loadProducts. loadProducts posts the query state as
 * JSON. Its callback appends results, advances page, and turns hasMore off when a page is empty or
 * the response code is not 1. Tapping an item calls requestCoupon, which on success opens the
 * returned product through ProductOpener.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.AndroidScheduler;
import util.AppConfig;
import util.AppLog;
import util.ProductOpener;
import util.RequestCanceller;
import util.SoundPlayer;

import callback.ConsumerCallback;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.SeedingAdapter;

import dialog.LoadingDialog;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.model.SeedingModel;
import com.brirera.acsqzc.samoneasyrecyclerview.SamonEasyRecyclerView;
import com.google.gson.Gson;

import api.ApiClient;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.TreeMap;

import dialog.CommonDialog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import recycler.AdapterListeners;

/**
 * The sort controls exist twice, once in the second list header and once in the floating
 * sortLayout bar. selectOrder restyles both copies together, so either one can be used.
 */
public class SearchGoodsActivity extends BaseActivity2 implements View.OnClickListener {

    /**
     * tbTab, jdTab and pddTab come from the first header, and couponTab, buySizeTab and priceTab
     * from the second; all six are assigned only in the headers' onBindView. The couponView,
     * buySizeView and priceView fields belong to the floating sortLayout and are found in
     * initViews.
     */
    public TextView tbTab;
    public TextView jdTab;
    public TextView pddTab;
    public TextView couponView;
    public TextView buySizeView;
    public TextView priceView;
    public TextView couponTab;
    public TextView buySizeTab;
    public TextView priceTab;
    public LinearLayout sortLayout;

    /**
     * Next page to request, starting at 1. loadProducts sends it, the success callback increments
     * it after every response whatever its code, and onClick resets it to 1.
     */
    public int page = 1;
    /**
     * Subscription of the latest product search. loadProducts disposes it before starting another,
     * so an older, slower response cannot append to a newer list.
     */
    private Disposable productsRequest;
    /**
     * Cleared when a page arrives empty or with a code other than 1. The load-more listener then
     * pauses the footer instead of requesting, until onClick sets this back to true.
     */
    public boolean hasMore = true;
    /**
     * Sent as merchant_type: "1", "2" or "3", depending on which platform tab selectPlatform last
     * saw.
     */
    public String merchantType = "1";
    /**
     * Sent as order_type: "1" for the coupon sort, "2" for the buy-size sort, and "3" or "4" for
     * the two price directions.
     */
    public String orderType = "1";
    /**
     * Starts from the search_info intent extra and is re-read from searchEdit on every click in
     * onClick.
     */
    public String searchInfo;


    public SeedingAdapter adapter;
    public LoadingDialog loadingDialog;
    public EditText searchEdit;
    public SamonEasyRecyclerView recyclerView;

    /**
     * Empty-result view, added directly into the recycler view when a response code is not 1 and
     * removed again by any later response with code 1.
     */
    public View noMessageView;
    public TextView noItemText;
    public TextView toSeedingText;
    public View noMoreView;
    public TextView noMoreText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four ARGB components are 0, so the status bar is fully transparent and content drawn
        // behind it shows through.
        setStatusBarColor(Color.argb(0x00, 0x00, 0x00, 0x00));
        setContentView(R.layout.activity_seeding_search_goods);
        // Passing false sets the light-status-bar flag, which gives dark status bar icons on the
        // transparent bar.
        setStatusBarFont(false);
        searchInfo = getIntent().getStringExtra("search_info");
        loadingDialog = new LoadingDialog(this, R.style.progressDialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        // initViews must run before loadProducts, because the response callback touches
        // noMoreText, noMessageView and the adapter that initViews creates.
        initViews();
        loadProducts();
    }
    private void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = findViewById(R.id.easyrecyclerview);
        noMessageView = View.inflate(this, R.layout.no_message_item_seeding, null);
        // Top padding of 300 pixels pushes the empty-state content down from the top of the list.
        noMessageView.setPadding(0, 300, 0, 0);
        noItemText = noMessageView.findViewById(R.id.tv_no_item);
        toSeedingText = noMessageView.findViewById(R.id.tv_to_seeding);
        couponView = findViewById(R.id.coupon);
        couponView.setOnClickListener(this);
        buySizeView = findViewById(R.id.tv_buy_size);
        buySizeView.setOnClickListener(this);
        priceView = findViewById(R.id.tv_price);
        priceView.setOnClickListener(this);
        sortLayout = findViewById(R.id.paixu);
        // swallows clicks so they don't reach the list underneath
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        noItemText.setVisibility(View.GONE);
        toSeedingText.setVisibility(View.GONE);
        searchEdit = findViewById(R.id.et_search);
        searchEdit.setText(searchInfo);
        findViewById(R.id.tv_search).setOnClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SeedingAdapter(this);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new AdapterListeners.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // An item tap does not open the product directly; it first asks the server for a
                // coupon through requestCoupon.
                requestCoupon(adapter.getAllData().get(position));
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // Dragging the list hides the soft keyboard. getCurrentFocus is checked
                        // first because, with nothing focused, there is no window token to pass.
                        if (getCurrentFocus() != null) {
                            ((InputMethodManager) SearchGoodsActivity.this.getSystemService(INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(SearchGoodsActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The floating sortLayout appears only once position 0, the platform header, has
                // scrolled out of view, and it stands in for the in-list sort header. Scrolling
                // back to the top hides it again.
                if(layoutManager.findFirstVisibleItemPosition()==0 ) {
                    sortLayout.setVisibility(View.GONE);
                } else {
                    sortLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // This platform header is added first so it sits at position 0, the position onScrolled
        // checks to toggle sortLayout.
        adapter.addHeader(new AdapterListeners.ViewCreator() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return LayoutInflater.from(SearchGoodsActivity.this).inflate(R.layout.search_seeding_item, null);
            }

            @Override
            public void onBindView(View headerView) {
                tbTab = headerView.findViewById(R.id.tv_head_tb);
                tbTab.setOnClickListener(SearchGoodsActivity.this);
                jdTab = headerView.findViewById(R.id.tv_head_jd);
                jdTab.setOnClickListener(SearchGoodsActivity.this);
                pddTab = headerView.findViewById(R.id.tv_head_pdd);
                pddTab.setOnClickListener(SearchGoodsActivity.this);
            }
        });

        adapter.addHeader(new AdapterListeners.ViewCreator() {
            @Override
            public View onCreateView(ViewGroup parent) {
                return LayoutInflater.from(SearchGoodsActivity.this).inflate(R.layout.order_goods_item, null);
            }

            @Override
            public void onBindView(View headerView) {
                couponTab = headerView.findViewById(R.id.head_coupon);
                couponTab.setOnClickListener(SearchGoodsActivity.this);
                buySizeTab = headerView.findViewById(R.id.tv_head_buy_size);
                buySizeTab.setOnClickListener(SearchGoodsActivity.this);
                priceTab = headerView.findViewById(R.id.tv_head_price);
                priceTab.setOnClickListener(SearchGoodsActivity.this);
            }
        });
        adapter.setMore(R.layout.view_more, new AdapterListeners.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Once a response has ended paging, the load-more footer is paused without
                // another request.
                if (hasMore) {
                    loadProducts();
                } else {
                    adapter.pauseMore();
                }
            }
        });
        noMoreView = View.inflate(this, R.layout.view_nomore, null);
        noMoreText = noMoreView.findViewById(R.id.text);
        // Custom no-more footer. Its text is shown on responses with code 1 and hidden after any
        // other code, so the empty-state view does not appear together with an end-of-list
        // message.
        adapter.setNoMore(noMoreView);
    }

    @Override
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        // Passes the given color to StatusBarUtil.setColor with an alpha of 0.
        setStatusBarColor(this, color, 0x00);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Layout-fullscreen together with layout-stable lets the content extend under the
        // transparent status bar.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    @Override
    public void setStatusBarColor(Activity activity, @ColorInt int statusColor, @IntRange(from = 0, to = 255) int alpha) {
        com.jaeger.library.StatusBarUtil.setColor(activity, statusColor, alpha);
    }

    @Override
    public void setStatusBarFont(boolean lightIcons) {
        if (lightIcons) {
            // setSystemUiVisibility replaces the whole flag set, so LAYOUT_FULLSCREEN is repeated
            // in both branches to keep content under the status bar. Only the light-status-bar
            // flag differs between them.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Changing platform also resets the sort to the coupon order, so a new merchant type
        // always starts at orderType "1".
        if (id == R.id.tv_head_tb || id == R.id.tv_head_jd || id == R.id.tv_head_pdd) {
            selectPlatform(id);
            selectOrder(R.id.coupon);
        } else if (id == R.id.coupon || id == R.id.head_coupon || id == R.id.tv_buy_size || id == R.id.tv_head_buy_size
                || id == R.id.tv_price || id == R.id.tv_head_price) {
            selectOrder(id);
        }
        // Every click falls through to this reset, including the search button, whose id matches
        // neither branch above. The edited text becomes the query, paging restarts at 1, the
        // footer is paused and the list is cleared before a fresh first page is loaded.
        searchInfo = searchEdit.getText().toString();
        page = 1;
        hasMore = true;
        adapter.pauseMore();
        adapter.clear();
        adapter.notifyDataSetChanged();
        loadProducts();
    }

    private void selectOrder(int id) {
        // Every sort control in both the header and the floating bar is first reset to the
        // inactive gray look, and the price arrow to its default icon. Only the chosen pair is
        // then highlighted, which keeps the two copies in step.
        couponTab.setTextColor(Color.parseColor("#666666"));
        couponTab.setBackgroundResource(R.drawable.gray_button);
        Drawable defaultSortStatus = getResources().getDrawable(R.mipmap.arrows_default);
        defaultSortStatus.setBounds(0, 0, defaultSortStatus.getMinimumWidth(), defaultSortStatus.getMinimumHeight());
        priceTab.setCompoundDrawables(null, null, defaultSortStatus, null);
        buySizeTab.setTextColor(Color.parseColor("#666666"));
        buySizeTab.setBackgroundResource(R.drawable.gray_button);
        priceTab.setTextColor(Color.parseColor("#666666"));
        priceTab.setBackgroundResource(R.drawable.gray_button);
        couponView.setTextColor(Color.parseColor("#666666"));
        couponView.setBackgroundResource(R.drawable.gray_button);
        defaultSortStatus.setBounds(0, 0, defaultSortStatus.getMinimumWidth(), defaultSortStatus.getMinimumHeight());
        priceView.setCompoundDrawables(null, null, defaultSortStatus, null);
        buySizeView.setTextColor(Color.parseColor("#666666"));
        priceView.setTextColor(Color.parseColor("#666666"));
        priceView.setBackgroundResource(R.drawable.gray_button);
        buySizeView.setBackgroundResource(R.drawable.gray_button);
        if (id == R.id.coupon || id == R.id.head_coupon) {
            orderType = "1";
            couponTab.setTextColor(Color.parseColor("#EB5F2A"));
            couponView.setTextColor(Color.parseColor("#EB5F2A"));
            couponTab.setBackgroundResource(R.drawable.rect_button);
            couponView.setBackgroundResource(R.drawable.rect_button);
        } else if (id == R.id.tv_buy_size || id == R.id.tv_head_buy_size) {
            buySizeTab.setTextColor(Color.parseColor("#EB5F2A"));
            buySizeView.setTextColor(Color.parseColor("#EB5F2A"));
            orderType = "2";
            buySizeTab.setBackgroundResource(R.drawable.rect_button);
            buySizeView.setBackgroundResource(R.drawable.rect_button);
        } else if (id == R.id.tv_price || id == R.id.tv_head_price) {
            // toggles the price sort direction between "3" and "4"
            Drawable priceCompound;
            // Example: from orderType "1", the first price click gives "4" with the up arrow, the
            // next gives "3" with the down arrow, and the one after that gives "4" again. Any
            // orderType other than "4" leads to "4".
            if ("4".equals(orderType)) {
                orderType = "3";
                priceCompound = getResources().getDrawable(R.mipmap.arrows_down);
            } else {
                orderType = "4";
                priceCompound = getResources().getDrawable(R.mipmap.arrows_up);
            }
            // The bounds use the default arrow's size, so the up and down icons take its place at
            // the same size.
            priceCompound.setBounds(0, 0, defaultSortStatus.getMinimumWidth(), defaultSortStatus.getMinimumHeight());
            priceTab.setCompoundDrawables(null, null, priceCompound, null);
            priceTab.setTextColor(Color.parseColor("#EB5F2A"));
            priceView.setCompoundDrawables(null, null, priceCompound, null);
            priceView.setTextColor(Color.parseColor("#EB5F2A"));
            priceTab.setBackgroundResource(R.drawable.rect_button);
            priceView.setBackgroundResource(R.drawable.rect_button);
        }
    }

    private void selectPlatform(int id) {
        // All three platform tabs are cleared first; then the tab matching id gets the highlighted
        // background and sets merchantType. An id matching no tab leaves none highlighted and
        // merchantType unchanged.
        tbTab.setBackground(null);
        tbTab.setTextColor(Color.parseColor("#FF4646"));
        jdTab.setBackground(null);
        jdTab.setTextColor(Color.parseColor("#FF4646"));
        pddTab.setBackground(null);
        pddTab.setTextColor(Color.parseColor("#FF4646"));
        if (id == R.id.tv_head_tb) {
            merchantType = "1";
            tbTab.setBackground(getResources().getDrawable(R.drawable.rect_button));
            tbTab.setTextColor(Color.parseColor("#EB5F2A"));
        }else if(id == R.id.tv_head_jd) {
            merchantType = "2";
            jdTab.setBackground(getResources().getDrawable(R.drawable.rect_button));
            jdTab.setTextColor(Color.parseColor("#EB5F2A"));
        }else if(id == R.id.tv_head_pdd) {
            merchantType = "3";
            pddTab.setBackground(getResources().getDrawable(R.drawable.rect_button));
            pddTab.setTextColor(Color.parseColor("#EB5F2A"));
        }
    }

    private void loadProducts() {
        // The check avoids showing the dialog on an activity that is already finishing.
        if(!isFinishing() && loadingDialog != null) {
            loadingDialog.show();
        }
        // Any in-flight requests tied to this activity are cancelled and the previous search
        // subscription is disposed, so rapid tab clicks leave only the latest request to update
        // the list.
        RequestCanceller.getInstance().cancel(this);
        if (productsRequest != null) productsRequest.dispose();
        // A TreeMap iterates in key order, so Gson writes the JSON fields as ak, merchant_type,
        // order_type, page, query.
        Map<String, String> data = new TreeMap<>();
        data.put("ak", SoundPlayer.getAppKey());
        // A null or empty query is sent as an empty string rather than left out.
        data.put("query", TextUtils.isEmpty(searchInfo) ? "" : searchInfo);
        data.put("page", page + "");
        data.put("merchant_type", merchantType);
        data.put("order_type", orderType);
        ApiClient apiClient = new ApiClient();
        Gson gs = new Gson();
        // The request runs on the io scheduler and the callbacks run on the main thread, so the
        // callbacks can touch views directly.
        productsRequest = apiClient.searchProducts(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), gs.toJson(data)))
                .observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<SeedingModel>() {
                    @Override
                    public void accept(SeedingModel result) throws Exception {
                        // page advances on every successful response, so after the first page the
                        // next load-more asks for page 2.
                        page++;
                        if (result.getR() == 1) {
                            noMoreText.setVisibility(View.VISIBLE);
                            recyclerView.removeView(noMessageView);
                            // An empty page with code 1 means paging has ended: the footer pauses
                            // and hasMore turns off, and the list is left as it is.
                            if (result.getProducts().size() == 0) {
                                adapter.pauseMore();
                                hasMore = false;
                            } else {
                                showProducts(result);
                            }
                        } else {
                            adapter.pauseMore();
                            noMoreText.setVisibility(View.GONE);
                            hasMore = false;
                            if(AppConfig.debug) {
                                Toast.makeText(SearchGoodsActivity.this, "我们是有底线的", Toast.LENGTH_LONG).show();
                            }
                            // Removing the view before adding it keeps it from being attached
                            // twice, since addView rejects a view that already has a parent.
                            recyclerView.removeView(noMessageView);
                            recyclerView.addView(noMessageView);
                        }
                        if(loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On a network or parse error only the dialog is closed; page, hasMore and
                        // the list keep their values.
                        AppLog.error("SeedingMainActivity", throwable.getMessage());
                        if(loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                });
    }

    private void showProducts(SeedingModel result) {
        // Results are appended, so successive pages build one growing list until onClick clears
        // it.
        adapter.addAll(result.getProducts());
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Dismissing on resume and on stop closes a loading dialog that is still showing when the
        // user leaves or returns, for example while a request is pending.
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    private void openProduct(SeedingModel.ProductsBean product) {
        ProductOpener productOpener = ProductOpener.getInstance();
        // Uses the application context from SoundPlayer rather than this activity.
        productOpener.open(SoundPlayer.getAppContext(), product);
    }

    private void requestCoupon(SeedingModel.ProductsBean product) {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        Map<String, String> data = new TreeMap<>();
        data.put("ak", SoundPlayer.getAppKey());
        // The coupon request identifies the item by its deeplink, sent as sku_id, together with
        // its app, its title and the session id.
        data.put("sku_id", product.getDeeplink());
        data.put("app", product.getApp());
        data.put("sku_name", product.getTitle());
        SoundPlayer.getInstance();
        data.put("sessionid", SoundPlayer.getSessionId());
        ApiClient apiClient = new ApiClient();
        Gson gs = new Gson();
        apiClient.requestCoupon(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), gs.toJson(data)))
                .observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<SeedingModel.ProductsBean>() {
                    @Override
                    public void accept(SeedingModel.ProductsBean result) throws Exception {
                        if(loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // Code 1 opens the product bean returned by the server, not the tapped
                        // one, and any exception from opening it is only logged. Any other code
                        // shows a notice dialog whose button callbacks are empty.
                        if (result.getR() == 1) {
                            try {
                                openProduct(result);
                            } catch (Exception e) {
                                AppLog.error("SeedingMainActivity", e.getMessage());
                            }
                        } else {
                            CommonDialog.show(SearchGoodsActivity.this, "温馨提示：", "万万没想到，这件商品优惠券已经失效了😭", "好的", false, new CommonDialog.Callback() {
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
                        // On failure the dialog is closed and the error is logged; no message is
                        // shown to the user.
                        AppLog.error("SeedingMainActivity", throwable.getMessage());
                        if(loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                });

    }
}
