/*
 * Hosts a web page in a bridged web view and lets the page drive native actions through bridge
 * callbacks. onCreate and onNewIntent read the title and URL extras, append channel, token and a
 * permission flag to the URL, and hand the result to loadPage. loadPage configures the view, makes
 * this activity the bridge listener and starts loading. One loading dialog is shared: it is shown
 * on load and by show_loading, and hidden once progress reaches 80, on resume, on stop or when a
 * product is opened. Back handling walks web history first and only then leaves for the main
 * screen.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.Common;
import util.EventTracker;
import util.PermissionHelper;
import util.PreferenceHelper;
import util.ProductOpener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;

import dialog.LoadingDialog;

import com.brirera.acsqzc.R;
import com.brirera.acsqzc.dsbridge.DWebView;
import com.brirera.acsqzc.model.SeedingModel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jaeger.library.StatusBarUtil;

import bridge.JsBridge;

import java.lang.reflect.Method;

import helper.ActivityHelper;
import helper.AppHelper;
import dialog.CommonDialog;

import callback.JsCallback;

/**
 * Receives clicks on the back icon and calls from the page through the bridge. The bridge methods
 * post their work to the UI thread because they touch dialogs and start activities.
 */
public class AczkWebViewActivity extends BaseActivity2 implements View.OnClickListener, JsBridge.Listener {
    public DWebView webView;
    public ProgressChromeClient chromeClient;
    public LoadingDialog progressDialog;

    public String title;

    /**
     * Hides the loading dialog based on page progress, which WebView reports from 0 to 100.
     */
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Hides the dialog before the page finishes: a report of 79 leaves it up, and 80 or
            // more dismisses it. Later reports dismiss an already hidden dialog again.
            if (newProgress >= 80) {
                progressDialog.dismiss();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.argb(0, 0, 0, 0));//状态栏透明
        setContentView(R.layout.activity_seeding_shop_web_view);
        // Must follow setStatusBarColor: setSystemUiVisibility replaces the whole flag set, so
        // this call drops LAYOUT_STABLE. It leaves layout-fullscreen with dark status-bar icons.
        setStatusBarFont(false);
        title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        webView = findViewById(R.id.dwebView);


        findViewById(R.id.iv_back).setOnClickListener(this);
        webView.getSettings().setTextZoom(100);//防止系统字体大小影响网页显示效果
        if (!TextUtils.isEmpty(title)) {
            Spanned html = Html.fromHtml(title);
            ((TextView) findViewById(R.id.tv_title)).setText(html);
        }
        progressDialog = new LoadingDialog(this, R.style.progressDialog);
        progressDialog.setCanceledOnTouchOutside(false);

        Common.getInstance();
        // Builds the address as url/channel/token/flag, where the flag is 1 when the permission
        // check passes and 0 otherwise. For example, base, ch and tok with permission give
        // base/ch/tok/1.
        loadPage(url + "/" + Common.getChannel() + "/" + Common.getTokenId() + "/" + (PermissionHelper.getInstance().hasPermission() ? "1" : "0"));


    }


    @Override
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        setStatusBarColor(this, color, 0);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Lets the content draw under the now transparent status bar while keeping the inset sizes
        // stable.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }


    @Override
    public void setStatusBarColor(Activity activity, @ColorInt int color, @IntRange(from = 0, to = 255) int statusBarAlpha) {
        StatusBarUtil.setColor(activity, color, statusBarAlpha);
    }


    @Override
    public void setStatusBarFont(boolean useWhiteIcons) {
        //false时状态栏使用深色图标
        if (useWhiteIcons) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }


    /**
     * Runs when an already running instance is launched again: the same web view reloads with the
     * new title and a URL built the same way as in onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");

        if (!TextUtils.isEmpty(title)) {
            Spanned html = Html.fromHtml(title);
            ((TextView) findViewById(R.id.tv_title)).setText(html);
        }
        Common.getInstance();
        loadPage(url + "/" + Common.getChannel() + "/" + Common.getTokenId() + "/" + (PermissionHelper.getInstance().hasPermission() ? "1" : "0"));
    }


    /**
     * Each call registers a new bridge object, reapplies the settings and both clients, then loads
     * the address. Callers pass the fully built URL.
     */
    private void loadPage(String url) {
        try {
            // With no web view there is nothing to load, so the dialog is not shown either.
            if (webView == null) {
                return;
            }
            // Skipping show while finishing avoids attaching a dialog to a window that is going
            // away.
            if (!isFinishing() && progressDialog != null) {
                progressDialog.show();
            }
            JsBridge jsBridge = new JsBridge();
            // A null namespace exposes the bridge under its default name. This activity becomes
            // the bridge's listener, which is what the overridden show_loading, open_* and
            // save_points methods below implement.
            webView.addJavascriptObject(jsBridge, null);
            jsBridge.setListener(this);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setAllowFileAccess(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setSupportZoom(true);

            // Mixed-content mode exists from API 21. Compatibility mode lets an HTTPS page load
            // some insecure subresources the way older WebViews did.
            if (Build.VERSION.SDK_INT >= 21) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            chromeClient = new ProgressChromeClient();
            webView.setWebChromeClient(chromeClient);

            // The setter is looked up reflectively and switched off, so file-scheme pages are not
            // granted access to content from any origin. If the lookup throws, the catch below
            // ends loadPage before the web view client is set or the page loads.
            if (Build.VERSION.SDK_INT >= 16) {
                Class<?> clazz = webView.getSettings().getClass();
                Method method = clazz.getMethod(
                        "setAllowUniversalAccessFromFileURLs", boolean.class);
                if (method != null) {
                    method.invoke(webView.getSettings(), false);
                }
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Only the page's own site stays in this view, which carries the bridge;
                    // links to other sites open outside it.
                    if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(view.getUrl()).getHost())) {
                        view.loadUrl(url);
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    // Returning true in both branches means the WebView never navigates on its
                    // own; same-host links are loaded explicitly into this same view.
                    return true;
                }
            });
            webView.loadUrl(url);
        } catch (Exception e) {
            // Any failure above is only logged, and the activity stays open showing whatever the
            // view already has.
            Log.e("ShopWebViewActivity", "Exception=" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Clears a dialog that was left showing while another screen was in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Dismissing on stop keeps the dialog from outliving the visible activity.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The back icon follows the same path as onBackPressed, but without its title exception.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_back) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                try {
                    Intent intent;
                    // The main screen is resolved by class name, and a ClassNotFoundException
                    // falls back to SeedingMainActivity. Position 0 goes only to the class found
                    // by name; the fallback gets a plain intent. In both cases this activity then
                    // finishes.
                    Class<?> mainClass = Class.forName("com.brirera.acsqzs.activity.Main2Activity");
                    intent = new Intent(this, mainClass);
                    intent.putExtra("position", 0);
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.d("error", e.toString());
                    startActivity(new Intent(this, SeedingMainActivity.class));
                }
                finish();
            }
        }
    }

    /**
     * super is never called, so the system back action never finishes this activity directly.
     * Instead it uses the same history-then-main-screen path as the back icon.
     */
    @Override
    public void onBackPressed() {
        // When the title matches that page, the press is swallowed entirely: it neither goes back
        // in history nor leaves.
        if (title == null || !title.equals("每日攻略")) {//每日攻略页不响应返回键
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                try {
                    Intent intent;
                    Class<?> mainClass = Class.forName("com.brirera.acsqzs.activity.Main2Activity");
                    intent = new Intent(this, mainClass);
                    intent.putExtra("position", 0);
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.d("error", e.toString());
                    startActivity(new Intent(this, SeedingMainActivity.class));
                }
                finish();
            }
        }

    }

    /**
     * Shows the shared dialog at the page's request. It is next dismissed by a progress report of
     * 80 or more, by onResume, by onStop or by open_product.
     */
    @Override
    public void show_loading(Object data, JsCallback jsCallback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && progressDialog != null) {
                    progressDialog.show();
                }
            }
        });
    }

    @Override
    public void open_openGesture(Object data, JsCallback jsCallback) {
        runOnUiThread(new Runnable() {
            public void run() {
                ActivityHelper.openGesture(AczkWebViewActivity.this, false);
            }
        });
    }

    /**
     * Opens the main screen the same way the back path does, but does not finish this activity, so
     * it stays in the stack.
     */
    @Override
    public void open_doWork(Object data, JsCallback jsCallback) {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent;
                try {
                    Class<?> mainClass = Class.forName("com.brirera.acsqzs.activity.Main2Activity");
                    intent = new Intent(AczkWebViewActivity.this, mainClass);
                    intent.putExtra("position", 0);
                    startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    Log.d("error", e.toString());
                    startActivity(new Intent(AczkWebViewActivity.this, SeedingMainActivity.class));
                }

            }
        });
    }

    @Override
    public void open_startWork(Object data, JsCallback jsCallback) {
        runOnUiThread(new Runnable() {
            public void run() {
                AppHelper.startWork(AczkWebViewActivity.this);
            }
        });
    }

    /**
     * This method and open_getUcAc open the same permission screen, and both ignore the data
     * argument.
     */
    @Override
    public void open_getAccessbility(Object data, JsCallback jsCallback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AczkWebViewActivity.this, AccessibiltyPermissionActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void open_getUcAc(Object data, JsCallback jsCallback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AczkWebViewActivity.this, AccessibiltyPermissionActivity.class);
                startActivity(intent);
            }
        });
    }


    /**
     * Expects data whose string form is a JSON object. Its points field is stored as a string
     * under user_points, and a missing field passes null to the store.
     */
    @Override
    public void save_points(Object data, JsCallback jsCallback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonRes = JSON.parseObject(String.valueOf(data));
                String points = jsonRes.getString("points");
                PreferenceHelper.getInstance().putString("user_points", points);
            }
        });
    }


    /**
     * Opens a product from page data: the r field gates the flow, then link and deeplink are
     * packed into a product bean for the opener.
     */
    @Override
    public void open_product(Object data, JsCallback jsCallback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog is dismissed first, so it never stays over the expiry notice or
                    // the opened product.
                    progressDialog.dismiss();
                    JSONObject jsonRes = JSON.parseObject(String.valueOf(data));
                    // When r equals 0, an expired-coupon notice is shown and nothing opens; its
                    // callbacks are empty, so the dialog only informs. A missing r makes
                    // getInteger return null, which throws here and is logged by the catch.
                    if (jsonRes.getInteger("r").intValue() == 0) {
                        CommonDialog.show(AczkWebViewActivity.this, "温馨提示：", "万万没想到，这件商品优惠券已经失效了😭", "好的", false, new CommonDialog.Callback() {
                            @Override
                            public void clickPositive() {

                            }

                            @Override
                            public void clickNegative() {

                            }
                        });
                        return;
                    }

                    String link = jsonRes.getString("link");
                    String deeplink = jsonRes.getString("deeplink");
                    SeedingModel.ProductsBean productsBean = new SeedingModel.ProductsBean();
                    productsBean.setLink(link);
                    productsBean.setDeeplink(deeplink);
                    // The target app package is fixed and does not depend on the page data.
                    productsBean.setApp("com.taobao.taobao");
                    // The event is recorded before opening, so it is counted even if the opener
                    // then throws.
                    EventTracker.getInstance().onEvent(AczkWebViewActivity.this, "h5_discount_coupon");
                    ProductOpener.getInstance().open(AczkWebViewActivity.this, productsBean);
                } catch (Exception e) {
                    Log.e("ShopWebViewActivity", "open_discount_coupon=" + e.getMessage());
                }
            }
        });
    }

    /**
     * A plain black layer that consumes every touch, so views beneath it receive no input.
     */
    static class BlackFrameLayout extends FrameLayout {
        public BlackFrameLayout(Context context) {
            super(context);
            setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        /**
         * Returning true claims each touch sequence from its down event onward, so views behind
         * this one never see it.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return true;
        }

    }
}
