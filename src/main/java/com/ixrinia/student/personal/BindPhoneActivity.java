/*
 * Links a phone number to the logged-in user through a chain of callbacks. The server endpoint
 * getBindCode is called first, and only on its success does SMSSDK send a code. Submitting that
 * code to SMSSDK leads, inside eventHandler, to the server call bindPhone. eventHandler is
 * registered in initData and unregistered in onDestroy, and it posts each UI step through
 * runOnUiThread. When the screen is started with a "msg" extra, a skip action appears, and a
 * successful bind opens SportsHomeActivity instead of only closing this screen.
 */
package com.ixrinia.student.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.bluemobi.dylan.base.BaseActivity;
import cn.bluemobi.dylan.base.utils.AppManager;
import cn.bluemobi.dylan.base.view.iOSOneButtonDialog;
import cn.bluemobi.dylan.http.Http;
import cn.bluemobi.dylan.http.HttpCallBack;
import cn.bluemobi.dylan.http.dialog.LoadingDialog;
import cn.smssdk.EventHandler;
import cn.smssdk.OnSendMessageHandler;
import cn.smssdk.SMSSDK;

import com.ixrinia.base.user.LoginUser;
import com.ixrinia.student.R;
import com.ixrinia.student.common.utils.StatusBarUtils;
import com.ixrinia.student.api.ApiService;
import com.ixrinia.student.personal.login.LoginActivity;
import com.ixrinia.student.v2.ui.SportsHomeActivity;
import com.orhanobut.logger.Logger;

import java.util.Map;

import org.json.JSONObject;

public class BindPhoneActivity extends BaseActivity {

    private Button codeButton;
    private EditText phoneInput;
    private EditText codeInput;
    private Button bindButton;
    LoadingDialog loadingDialog;
    /**
     * Holds the "msg" extra. When it is non-empty, a successful bind closes LoginActivity and
     * opens SportsHomeActivity, and when it is empty the screen just finishes.
     */
    private String message;
    /**
     * Right-hand toolbar text view. It gets its label and click listener only when the "msg" extra
     * is present.
     */
    private TextView skipButton;

    @Override
    public void addListener() {
        // Only these two buttons go through onClick. The skip and navigation actions use their own
        // lambdas.
        codeButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);

    }

    @Override
    public void initData() {
        try {
            // Any exception from setting the background is printed and swallowed, so the rest of
            // setup still runs.
            getViewContent().getRootView().setBackgroundResource(R.mipmap.login_bg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatusBarUtils.setTransparent(this);
        if (getIntent().hasExtra("msg")) {
            message = getIntent().getStringExtra("msg");
            new iOSOneButtonDialog(mContext).setMessage(message).show();
            // skipButton is assigned in initViews, so this relies on initViews having run before
            // initData.
            skipButton.setText("跳过");
            skipButton.setOnClickListener(v -> {
                // close the login screen before opening the main screen
                Activity activity = AppManager.getInstance().getActivity(LoginActivity.class);
                // getActivity returns null when AppManager tracks no LoginActivity, so the finish
                // is skipped.
                if (activity!=null){
                    activity.finish();
                }
                startActivity(new Intent(mContext, SportsHomeActivity.class));
                finish();
            });
        }
        loadingDialog = new LoadingDialog(mContext);
        // Must be registered before any SMSSDK request, or that request's result never reaches
        // eventHandler.
        SMSSDK.registerEventHandler(eventHandler);
    }

    @Override
    public void initTitleBar() {
        setTitleBarVisiable(false);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        bindViews();
        Toolbar toolbar = findViewById(R.id.tb);
        TextView tvTitle = findViewById(R.id.tv_title);
        skipButton = findViewById(R.id.tv_right);
        tvTitle.setText("绑定手机号码");
        toolbar.setNavigationIcon(R.drawable.ic_return_white_24dp);
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    @Override
    public void onClick(View v) {
        // Both fields are read before dispatch, so the phone checks below apply to both buttons.
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        if (phone.isEmpty()) {
            showToast("手机号码不能为空");
            return;
        }
        // Only the length is checked. For example, ten digits are rejected, while any eleven
        // characters pass.
        if (phone.length() != 11) {
            showToast("请输入正确的手机号码");
            return;
        }
        switch (v.getId()) {
            case R.id.bt_code:
                requestCode(phone);
                break;
            // Only binding needs the code, so the empty-code check lives here and not above the
            // switch.
            case R.id.bt_bind:
                if (code.isEmpty()) {
                    showToast("验证码不能为空");
                    return;
                }
                submitCode(phone, code);
                break;
        }

    }

    @Override
    protected void onDestroy() {
        SMSSDK.unregisterEventHandler(eventHandler);
        countDownTimer.cancel();
        super.onDestroy();
    }

    private void submitCode(String phone, String code) {
        // The country prefix is fixed at "+86". The outcome arrives in eventHandler as
        // EVENT_SUBMIT_VERIFICATION_CODE, which also dismisses the dialog shown next.
        SMSSDK.submitVerificationCode("+86", phone, code);
        loadingDialog.show();
    }

    private void requestCode(String phone) {
        // The SMS is requested only after the server's getBindCode call reports success.
        Http.with(mContext).setObservable(Http.getApiService(ApiService.class).getBindCode(phone))
                .setDataListener(new HttpCallBack() {
                    @Override
                    public void netOnSuccess(Map<String, Object> data) {
                        // The third argument is passed through unchanged, and the handler below
                        // only logs the country and phone.
                        SMSSDK.getVerificationCode("+86", phone, "6977636", new OnSendMessageHandler() {
                            @Override
                            public boolean onSendMessage(String country, String phone) {
                                Logger.d("county=" + country);
                                Logger.d("phone=" + phone);
                                return false;
                            }
                        });
                        // The dialog stays visible until eventHandler receives the result of the
                        // code request.
                        loadingDialog.show();
                    }
                });
    }

    /**
     * Runs 60000 ms with 100 ms ticks. Integer division shows whole seconds, so 59950 ms displays
     * "59秒" and each number repeats for about ten ticks.
     */
    CountDownTimer countDownTimer = new CountDownTimer(60000, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
            codeButton.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            // Undoes the disable done in eventHandler when the code was sent, so a new code can be
            // requested.
            codeButton.setEnabled(true);
            codeButton.setText("重新获取");
        }
    };

    private void bindViews() {
        phoneInput = findViewById(R.id.et_phone);
        codeInput = findViewById(R.id.et_code);
        codeButton = findViewById(R.id.bt_code);
        bindButton = findViewById(R.id.bt_bind);
    }

    EventHandler eventHandler = new EventHandler() {
        @Override
        public void afterEvent(final int event, final int result, final Object data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs for every callback, success or failure, so the dialog from either
                    // request is closed.
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                }
            });
            if (result == SMSSDK.RESULT_COMPLETE) {
                // After SMSSDK accepts the code, the phone is bound on the server using the
                // current user id and the phone re-read from the input field.
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Http.with(mContext)
                                    .setObservable(Http.getApiService(ApiService.class).bindPhone(LoginUser.getLoginUser().getUserId(), phoneInput.getText().toString().trim()))
                                    .setDataListener(new HttpCallBack() {
                                        @Override
                                        public void netOnSuccess(Map<String, Object> data) {
                                            // The local LoginUser copy is updated only after the
                                            // server confirms the bind.
                                            LoginUser.getLoginUser().setPhone(phoneInput.getText().toString().trim());
                                            if (TextUtils.isEmpty(message)){
                                                finish();
                                            }else{
                                                AppManager.getInstance().finishActivity(LoginActivity.class);
                                                startActivity(new Intent(mContext, SportsHomeActivity.class));
                                                finish();
                                            }
                                        }
                                    });

                        }
                    });

                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    // Disables the code button and starts the 60-second countdown, which
                    // re-enables it in onFinish.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("获取验证码成功");
                            codeButton.setEnabled(false);
                            countDownTimer.start();
                        }
                    });
                }
            } else {
                // On failure, data is cast to Throwable and its message parsed as JSON with
                // "status" and "detail". A failed cast or parse is caught silently, so no message
                // is shown.
                try {
                    Throwable throwable = (Throwable) data;
                    throwable.printStackTrace();
                    JSONObject object = new JSONObject(throwable.getMessage());
                    final String des = object.optString("detail");//错误描述
                    int status = object.optInt("status");//错误代码
                    // A toast appears only for a positive status with a non-empty detail. A
                    // missing status reads as 0 and shows nothing.
                    if (status > 0 && !TextUtils.isEmpty(des)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, des, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.ac_bind_phone;
    }

}
