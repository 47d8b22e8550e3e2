/*
 * Phone-number login screen: the user enters an 11-character number, taps to request a 4-character
 * code, ticks the consent box and taps login. sendCode and login both validate input, show the
 * shared loading dialog, post a JSON body built from a sorted map on an IO thread, and handle the
 * reply on the main thread. Requesting a code also starts a 60-second countdown on the code label
 * that blocks new requests until it ends. A login reply whose r is not 0 stores the number and
 * closes the screen. Status-bar methods are overridden so content draws under a transparent bar.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.AndroidScheduler;
import util.AppLog;
import util.PreferenceHelper;
import util.RequestCanceller;
import util.SoundPlayer;
import util.TimerFactory;

import callback.ConsumerCallback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;

import dialog.LoadingDialog;

import com.brirera.acsqzc.R;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;

import api.ApiClient;

import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class SeedingLoginActivity extends BaseActivity2 implements View.OnClickListener{

    /**
     * Shared by both requests: shown before each post, dismissed by either callback, and also
     * dismissed in onResume and onStop so it does not stay over the screen once it is hidden or
     * revisited.
     */
    public LoadingDialog progressDialog;

    public ImageView backImage;
    public EditText phoneEdit;
    public EditText codeEdit;
    public CheckBox agreeCheckBox;
    public TextView codeText;
    public TextView serviceText;
    public TextView privacyText;
    public TextView loginButton;

    /**
     * Static, so one countdown is shared by every instance of this screen; onFinish and onDestroy
     * both set it back to null.
     */
    public static CountDownTimer countDownTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(Color.argb(0, 0, 0, 0));
        setContentView(R.layout.activity_seeding_login);
        // This overwrites every system UI flag set in setStatusBarColor(int), so LAYOUT_STABLE is
        // dropped and only LIGHT_STATUS_BAR plus LAYOUT_FULLSCREEN remain.
        setStatusBarFont(false);
        progressDialog = new LoadingDialog(this, R.style.progressDialog);
        progressDialog.setCanceledOnTouchOutside(false);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides a dialog still showing when the user comes back, for example from the service or
        // privacy screen opened while a request was pending.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    /**
     * Paints the status bar with the given color at alpha 0 through StatusBarUtil, keeps the bar
     * visible by forcing a non-fullscreen window, then lets the layout extend under it.
     */
    @Override
    public void setStatusBarColor(int color) {
        Window window = getWindow();
        setStatusBarColor(this, color, 0);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Delegates straight to StatusBarUtil; statusBarAlpha must stay within 0 to 255 as annotated.
     */
    @Override
    public void setStatusBarColor(Activity activity, @ColorInt int color, @IntRange(from = 0, to = 255) int statusBarAlpha) {
        StatusBarUtil.setColor(activity, color, statusBarAlpha);
    }

    // false additionally requests a light status bar (dark status bar icons)
    @Override
    public void setStatusBarFont(boolean lightIcons) {
        // true keeps only LAYOUT_FULLSCREEN, which also clears a light-status-bar flag set
        // earlier.
        if (lightIcons) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown updates this screen's views, so it ends with the screen.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void initViews() {
        phoneEdit = findViewById(R.id.et_phone_no);
        backImage = findViewById(R.id.iv_back);
        backImage.setOnClickListener(this);
        codeEdit = findViewById(R.id.et_phone_code);
        agreeCheckBox = findViewById(R.id.checkbox);
        // Consent starts unticked on every creation, so login needs a fresh tick each time the
        // screen is built.
        agreeCheckBox.setChecked(false);
        codeText = findViewById(R.id.tv_code);
        codeText.setOnClickListener(this);

        serviceText = findViewById(R.id.tv_service);
        serviceText.setOnClickListener(this);
        loginButton = findViewById(R.id.tv_logo);
        loginButton.setOnClickListener(this);
        privacyText = findViewById(R.id.tv_privacy);
        privacyText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; tv_logo is the login button, and tv_code stops responding while a
        // countdown runs.
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.tv_code) {
            sendCode();
        } else if (id == R.id.tv_service) {
            startActivity(new Intent(SeedingLoginActivity.this, ServiceActivity.class));
        } else if (id == R.id.tv_logo) {
            login();
        } else if (id == R.id.tv_privacy) {
            startActivity(new Intent(SeedingLoginActivity.this, SeedingIntimityActivity.class));
        }
    }

    private void login() {
        final String phone = phoneEdit.getText().toString();
        String code = codeEdit.getText().toString();
        // The number must be exactly 11 characters, with no other format check; a 10-character
        // entry is rejected with a toast and nothing is sent.
        if (phone == null || phone.equals("") || phone.length() != 11) {
            Toast.makeText(SeedingLoginActivity.this, "请正确输入手机号", Toast.LENGTH_LONG).show();
            return;
        }
        // The code must be exactly 4 characters; checks run in the order phone, code, consent, so
        // only the first failure is reported.
        if (code == null || code.equals("") || code.length() != 4) {
            Toast.makeText(SeedingLoginActivity.this, "请正确输入验证码", Toast.LENGTH_LONG).show();
            return;
        }
        if(!agreeCheckBox.isChecked()){
            Toast.makeText(this, "请勾选同意后再开启插件", Toast.LENGTH_SHORT).show();
            return;
        }
        if (progressDialog != null) {
            progressDialog.show();
        }
        RequestCanceller.getInstance().cancel(this);
        // A TreeMap orders keys alphabetically, so Gson writes them as ak, code, mobile, sessionid
        // in the JSON body.
        Map<String, Object> params = new TreeMap<>();
        params.put("ak", SoundPlayer.getAppKey());
        // Called before getSessionId() is read, in both login and sendCode.
        SoundPlayer.getInstance();
        params.put("sessionid", SoundPlayer.getSessionId());
        params.put("mobile", phone);//手机号码
        params.put("code", code);//验证码
        // The post runs on an IO thread while both callbacks run on the main thread, where the
        // toast, preference write and finish() are made.
        new ApiClient().postLogin(RequestBody.create(MediaType.parse("application/json;charset=utf-8"),new Gson().toJson(params))).observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<String>() {
                               @Override
                               public void accept(String jsonString) throws Exception {
                                   JSONObject jsonObject = new JSONObject(jsonString);
                                   int r = jsonObject.getInt("r");
                                   // An r of 0 shows the server's msg and keeps the screen open
                                   // for another try; any other r saves the number under
                                   // user_mobile and closes the screen.
                                   if (r == 0) {
                                       String message = jsonObject.getString("msg");
                                       Toast.makeText(SeedingLoginActivity.this, message, Toast.LENGTH_LONG).show();
                                   } else {
                                       PreferenceHelper.getInstance().putString("user_mobile",phone);
                                       finish();
                                   }
                                   // Runs after either branch, so the dialog is also dismissed
                                   // after finish() has been called.
                                   if (progressDialog != null) {
                                       progressDialog.dismiss();
                                   }
                               }
                           },
                        new ConsumerCallback<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Failures are only logged under the LoginActivity tag; the user
                                // sees no message, only the dialog closing.
                                AppLog.log("LoginActivity", throwable.getMessage());
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
    }

    private void startCountdown() {
        // Counts down 60000 ms in 1000 ms steps; each tick shows whole seconds left, so 42300 ms
        // left shows 42s, and detaches the click listener so a new code cannot be requested
        // mid-count.
        countDownTimer = TimerFactory.getInstance().createTimer(60000, 1000, new TimerFactory.CountdownCallback() {
            @Override
            public void onTick(long millisUntilFinished) {
                codeText.setText((millisUntilFinished / 1000) + "s");
                codeText.setOnClickListener(null);
            }

            @Override
            public void onFinish() {
                // Clearing the field first lets onDestroy skip a timer that already ended; the
                // label then shows the resend text and becomes clickable again.
                countDownTimer = null;
                codeText.setText("重新发送");
                codeText.setOnClickListener(SeedingLoginActivity.this);
            }
        });
        countDownTimer.start();
    }

    /**
     * 发送验证码
     */
    private void sendCode() {
        final String phone = phoneEdit.getText().toString();
        if (phone == null || phone.equals("") || phone.length() != 11) {
            Toast.makeText(SeedingLoginActivity.this, "请正确输入手机号", Toast.LENGTH_LONG).show();
            return;
        }

        // The countdown starts before the request and whatever its outcome, so a failed send still
        // locks the label for 60 seconds.
        startCountdown();
        // Unlike login, the dialog is shown here only while the activity is not finishing.
        if (!isFinishing() && progressDialog != null) {
            progressDialog.show();
        }
        RequestCanceller.getInstance().cancel(this);
        Map<String, Object> params = new TreeMap<>();
        params.put("ak", SoundPlayer.getAppKey());
        SoundPlayer.getInstance();
        params.put("sessionid", SoundPlayer.getSessionId());
        // Same body as login without code, so keys serialize as ak, mobile, sessionid.
        params.put("mobile", phone);
        new ApiClient().postSendCode(RequestBody.create(MediaType.parse("application/json;charset=utf-8"),new Gson().toJson(params))).observeOn(AndroidScheduler.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new ConsumerCallback<String>() {
                               @Override
                               public void accept(String jsonString) throws Exception {
                                   // The reply body is not inspected; any response only closes the
                                   // dialog.
                                   if (progressDialog != null) {
                                       progressDialog.dismiss();
                                   }
                               }
                           },
                        new ConsumerCallback<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                AppLog.log("LoginActivity", throwable.getMessage());
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
    }
}
