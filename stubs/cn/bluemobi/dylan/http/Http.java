// Stands in for the outside cn.bluemobi.dylan library's Http class.
package cn.bluemobi.dylan.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.LinkedHashMap;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Request builder: {@code Http.with(ctx).setObservable(api.call(..)).setDataListener(cb)}.
 * The response is the envelope {"status": int, "message": String, "data": object}; whole numbers
 * in it arrive as Long, others as Double.
 */
public class Http {
    private static final String FAIL_MESSAGE = "网络请求失败，请稍后再试";
    private static final String SERVER_ERROR_MESSAGE = "服务器异常";
    private static Retrofit retrofit;
    private static volatile String baseUrl =
            normalize(System.getProperty("api.baseUrl", "http://localhost:8080/"));

    private final Context context;
    private Observable<?> observable;
    private boolean showLoading = true;
    private boolean showFail = true;
    private boolean showSuccess = true;
    private boolean showOther = true;
    private boolean canCancel = true;
    private String loadingMessage = "加载中...";

    private Http(Context context) {
        this.context = context;
    }

    public static Http with(Context context) {
        return new Http(context);
    }

    /** Points later {@link #getApiService} calls at another server; a missing trailing '/' is added. */
    public static void changeBaseUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            baseUrl = normalize(url);
        }
    }

    public static <T> T getApiService(Class<T> service) {
        return retrofit(baseUrl).create(service);
    }

    public Http setObservable(Observable<?> observable) {
        this.observable = observable;
        return this;
    }

    public Http hideLoadingDialog() {
        showLoading = false;
        return this;
    }

    public Http hideFailMessage() {
        showFail = false;
        return this;
    }

    public Http hideSuccessMessage() {
        showSuccess = false;
        return this;
    }

    public Http hideOtherStatusMessage() {
        showOther = false;
        return this;
    }

    public Http setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
        return this;
    }

    public Http setLoadingMessage(String loadingMessage) {
        this.loadingMessage = loadingMessage;
        return this;
    }

    /** Starts the request; callbacks arrive on the main thread. */
    @SuppressWarnings("unchecked")
    public void setDataListener(final HttpCallBack cb) {
        cb.netOnStart();
        final ProgressDialog dialog = showLoading ? showDialog() : null;
        ((Observable<Map<String, Object>>) observable).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    dismiss(dialog);
                    cb.netOnFinish();
                })
                .subscribe(envelope -> dispatch(envelope, cb), e -> {
                    if (e instanceof HttpException && ((HttpException) e).code() >= 500) {
                        cb.netOnSuccessServerError(((HttpException) e).code(), SERVER_ERROR_MESSAGE);
                        toast(showFail, SERVER_ERROR_MESSAGE);
                    } else {
                        cb.netOnFailure(e);
                        toast(showFail, FAIL_MESSAGE);
                    }
                });
    }

    @SuppressWarnings("unchecked")
    private void dispatch(Map<String, Object> envelope, HttpCallBack cb) {
        int status = (int) JsonParse.getDouble(envelope, "status");
        String message = JsonParse.getString(envelope, "message");
        if (status == 200) {
            Object data = envelope.get("data");
            cb.netOnSuccess(data instanceof Map ? (Map<String, Object>) data : new LinkedHashMap<>(), message);
            toast(showSuccess, message);
        } else if (status >= 500) {
            cb.netOnSuccessServerError(status, message);
            toast(showFail, message);
        } else {
            cb.netOnOtherStatus(status, message);
            toast(showOther, message);
        }
    }

    private ProgressDialog showDialog() {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(TextUtils.isEmpty(loadingMessage) ? "加载中..." : loadingMessage);
        dialog.setCancelable(canCancel);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    private static void dismiss(ProgressDialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException ignored) {
            // The window may already be gone with its activity.
        }
    }

    private void toast(boolean show, String message) {
        if (show && !TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    private static synchronized Retrofit retrofit(String url) {
        if (retrofit == null || !retrofit.baseUrl().toString().equals(url)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    private static String normalize(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
