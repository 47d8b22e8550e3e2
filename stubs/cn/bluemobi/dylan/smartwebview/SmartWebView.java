// Stands in for the outside cn.bluemobi.dylan library's SmartWebView (a WebView in a frame).
package cn.bluemobi.dylan.smartwebview;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/** A full-size WebView with JavaScript and DOM storage on; the clients are set on it. */
public class SmartWebView extends FrameLayout {
    private final WebView webView;

    public SmartWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebChromeClient(SmartWebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void setWebViewClient(SmartWebViewClient client) {
        webView.setWebViewClient(client);
    }

    /** Chrome client with the old WebViews' file-chooser hook (Android 4.1 to 4.4). */
    public static class SmartWebChromeClient extends WebChromeClient {

        /** By default no file is chosen. */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            uploadMsg.onReceiveValue(null);
        }
    }

    /** Page client: pages open inside the web view. */
    public static class SmartWebViewClient extends WebViewClient {
    }
}
