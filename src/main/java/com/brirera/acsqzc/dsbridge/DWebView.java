package com.brirera.acsqzc.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import callback.JsCallback;

/**
 * A WebView whose pages call the methods of the objects added with addJavascriptObject: the page
 * calls _dsbridge.call("namespace.method", "{\"data\": ...}") and the object's
 * {@code @JavascriptInterface} method name(Object data, JsCallback cb) runs with that data.
 */
public class DWebView extends WebView {
    private final Map<String, Object> objects = new HashMap<>();

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String call(String methodName, String args) {
                return invoke(methodName, args);
            }
        }, "_dsbridge");
    }

    /** Adds an object whose methods the page may call, under a namespace (null: none). */
    public void addJavascriptObject(Object object, String namespace) {
        objects.put(namespace == null ? "" : namespace, object);
    }

    private String invoke(String methodName, String args) {
        int dot = methodName.lastIndexOf('.');
        Object object = objects.get(dot < 0 ? "" : methodName.substring(0, dot));
        try {
            Method method = object.getClass().getMethod(methodName.substring(dot + 1), Object.class, JsCallback.class);
            if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                return "{\"code\":-1}";
            }
            Object data = args == null ? null : new JSONObject(args).opt("data");
            method.invoke(object, data, new JsCallback() {
            });
            return "{\"code\":0}";
        } catch (Exception e) {
            return "{\"code\":-1}";
        }
    }
}
