// Stands in for the outside cn.bluemobi.dylan library's HttpCallBack class.
package cn.bluemobi.dylan.http;

import java.util.Map;

/** Result callbacks for {@link Http#setDataListener}; all run on the main thread. */
public abstract class HttpCallBack {

    /** status 200: the envelope's "data" object (an empty map when absent or not an object). */
    public abstract void netOnSuccess(Map<String, Object> data);

    /** status 200 with the envelope's message; by default forwards to {@link #netOnSuccess(Map)}. */
    public void netOnSuccess(Map<String, Object> data, String message) {
        netOnSuccess(data);
    }

    public void netOnStart() {
    }

    public void netOnFinish() {
    }

    /** Network, parse or non-5xx HTTP error; receives the raw exception. */
    public void netOnFailure(Throwable e) {
    }

    /** status >= 500 in the envelope, or an HTTP 5xx response. */
    public void netOnSuccessServerError(int status, String message) {
    }

    /** Any other envelope status (e.g. 202, 404). */
    public void netOnOtherStatus(int status, String message) {
    }
}
