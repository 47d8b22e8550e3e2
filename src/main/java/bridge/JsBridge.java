/*
 * Gives web pages a single object whose JavascriptInterface methods each pass the page's data and
 * callback on to one listener set by the screen. A call that comes in while no listener is set is
 * dropped. Each method has the same name as the listener method it calls, so pages use the
 * listener's names.
 */
package bridge;

import android.webkit.JavascriptInterface;

import callback.JsCallback;

/**
 * The methods the H5 pages call on the app (through DWebView), handed on to the screen.
 */
public class JsBridge {

    /**
     * Implemented by the screen that hosts the pages. Each method gets the page's data unchanged,
     * plus the callback. DWebView calls these methods from inside its own JavaScript interface
     * call, so they run on the WebView's JavaScript thread, not the main thread.
     */
    public interface Listener {
        void show_loading(Object data, JsCallback cb);

        void open_openGesture(Object data, JsCallback cb);

        void open_doWork(Object data, JsCallback cb);

        void open_startWork(Object data, JsCallback cb);

        void open_getAccessbility(Object data, JsCallback cb);

        void open_getUcAc(Object data, JsCallback cb);

        void save_points(Object data, JsCallback cb);

        void open_product(Object data, JsCallback cb);
    }

    /**
     * Read on every call, so a new listener takes effect from the next page call.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * DWebView refuses any method without this annotation and answers code -1, so each forwarding
     * method needs it.
     */
    @JavascriptInterface
    public void show_loading(Object data, JsCallback cb) {
        // With no listener the call is ignored and cb is never used.
        if (listener != null) {
            listener.show_loading(data, cb);
        }
    }

    @JavascriptInterface
    public void open_openGesture(Object data, JsCallback cb) {
        if (listener != null) {
            listener.open_openGesture(data, cb);
        }
    }

    @JavascriptInterface
    public void open_doWork(Object data, JsCallback cb) {
        if (listener != null) {
            listener.open_doWork(data, cb);
        }
    }

    @JavascriptInterface
    public void open_startWork(Object data, JsCallback cb) {
        if (listener != null) {
            listener.open_startWork(data, cb);
        }
    }

    @JavascriptInterface
    public void open_getAccessbility(Object data, JsCallback cb) {
        if (listener != null) {
            listener.open_getAccessbility(data, cb);
        }
    }

    @JavascriptInterface
    public void open_getUcAc(Object data, JsCallback cb) {
        if (listener != null) {
            listener.open_getUcAc(data, cb);
        }
    }

    @JavascriptInterface
    public void save_points(Object data, JsCallback cb) {
        if (listener != null) {
            listener.save_points(data, cb);
        }
    }

    @JavascriptInterface
    public void open_product(Object data, JsCallback cb) {
        if (listener != null) {
            listener.open_product(data, cb);
        }
    }
}
