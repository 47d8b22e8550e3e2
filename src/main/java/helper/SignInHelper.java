/*
 * Posts the app key and session as a JSON body to the sign-in endpoint on an io thread and handles
 * the answer on the main thread. Success shows the server's msg in a long toast; failure is only
 * logged.
 */
package helper;

import android.app.Activity;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

import api.ApiClient;
import callback.ConsumerCallback;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import util.AndroidScheduler;
import util.AppLog;
import util.SoundPlayer;

/**
 * The daily sign-in: asks the server to sign the user in for today and shows its answer.
 */
public class SignInHelper {

    public static void start(final Activity activity) {
        // TreeMap gives a fixed, sorted key order in the serialized body.
        Map<String, Object> params = new TreeMap<>();
        params.put("ak", SoundPlayer.getAppKey());
        params.put("sessionid", SoundPlayer.getSessionId());
        new ApiClient().signIn(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), new Gson().toJson(params)))
                .observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // The reply must be a JSON object with a "msg" field. That text is shown
                        // whatever the server says about the sign-in.
                        Toast.makeText(activity, new JSONObject(s).getString("msg"), Toast.LENGTH_LONG).show();
                    }
                }, new ConsumerCallback<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The user sees nothing when the request fails.
                        AppLog.log("SignInHelper", throwable.getMessage());
                    }
                });
    }
}
