/*
 * Verifies a phone number by SMS so that the user can set a new password. The server endpoint
 * getResetCode is called first and returns userNum and name. SMSSDK then sends a code to the
 * phone. When SMSSDK accepts the submitted code, eventHandler opens InputNewPasswordActivity with
 * the two stored values and closes this screen. eventHandler is registered in initData and
 * unregistered in onDestroy, and it runs each UI step through runOnUiThread.
 */
package com.ixrinia.student.personal.password.forget;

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
import cn.bluemobi.dylan.base.utils.CommonUtils;
import cn.bluemobi.dylan.http.Http;
import cn.bluemobi.dylan.http.HttpCallBack;
import cn.bluemobi.dylan.http.dialog.LoadingDialog;
import cn.smssdk.EventHandler;
import cn.smssdk.OnSendMessageHandler;
import cn.smssdk.SMSSDK;

import com.ixrinia.student.R;
import com.ixrinia.student.common.utils.StatusBarUtils;
import com.ixrinia.student.api.ApiService;
import com.ixrinia.student.personal.password.InputNewPasswordActivity;
import com.mob.MobSDK;
import com.orhanobut.logger.Logger;

import java.util.Map;

import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {

    private EditText phoneInput;
    private EditText codeInput;
    private Button codeButton;
    private Button nextButton;
    /**
     * Set only in requestCode's success callback from the server response, and later forwarded as
     * extras to InputNewPasswordActivity.
     */
    private String userNum;
    private String userName;
    LoadingDialog loadingDialog;

    private void bindViews() {
        phoneInput = findViewById(R.id.et_phone);
        codeInput = findViewById(R.id.et_code);
        codeButton = findViewById(R.id.bt_code);
        // The "next" button uses the id bt_login, which onClick matches to submit the code.
        nextButton = findViewById(R.id.bt_login);
    }

    @Override
    public void addListener() {
        codeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void initData() {
        loadingDialog = new LoadingDialog(mContext);
        // Writes the app key reported by MobSDK to the debug log.
        Logger.d(MobSDK.getAppkey());
        // Must be registered before any SMSSDK request so that results reach eventHandler. It is
        // removed again in onDestroy.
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
        tvTitle.setText("忘记密码");
        toolbar.setNavigationIcon(R.drawable.ic_return_white_24dp);
        toolbar.setNavigationOnClickListener(v -> finish());

        try {
            // Any exception from setting the background is printed and swallowed, so the status
            // bar setup below still runs.
            toolbar.getRootView().getRootView().setBackgroundResource(R.mipmap.login_bg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatusBarUtils.setTransparent(this);
    }

    @Override
    public void onClick(View v) {
        String phone = phoneInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        if (phone.isEmpty()) {
            showToast("手机号码不能为空");
            return;
        }
        // CommonUtils.isMobileNumber decides the accepted format. An empty value never reaches it
        // because of the check above.
        if (!CommonUtils.isMobileNumber(phone)) {
            showToast("请输入正确的手机号码");
            return;
        }
        switch (v.getId()) {
            case R.id.bt_code:
                requestCode(phone);
                break;
            // Only the submit button needs a code, so the empty-code check sits inside this case.
            case R.id.bt_login:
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
          // Stops further ticks from writing to codeButton after the screen is destroyed.
          countDownTimer.cancel();
        super.onDestroy();
    }

    private void submitCode(String phone, String code) {
        // The country prefix is fixed at "+86". eventHandler dismisses the dialog when the
        // verification result arrives.
        SMSSDK.submitVerificationCode("+86", phone, code);
        loadingDialog.show();
    }

    private void requestCode(String phone) {
        Http.with(mContext).setObservable(Http.getApiService(ApiService.class).getResetCode(phone))
                .setDataListener(new HttpCallBack() {
                    @Override
                    public void netOnSuccess(Map<String, Object> data) {
                        // Both values are stored before the SMS is requested, because the success
                        // branch of eventHandler passes them on.
                        userNum = CommonUtils.getString(data,"userNum");
                        userName = CommonUtils.getString(data,"name");
                        // The third argument is passed through unchanged, and the handler only
                        // logs the country and phone.
                        SMSSDK.getVerificationCode("+86", phone, "16347870", new OnSendMessageHandler() {
                            @Override
                            public boolean onSendMessage(String country, String phone) {
                                Logger.d("county=" + country);
                                Logger.d("phone=" + phone);
                                return false;
                            }
                        });
                        loadingDialog.show();
                    }
                });
    }

    /**
     * Runs 60000 ms with 100 ms ticks, showing whole seconds. For example, 30050 ms displays
     * "30秒".
     */
    CountDownTimer countDownTimer = new CountDownTimer(60000, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
            codeButton.setText(millisUntilFinished / 1000 + "秒");
        }

        @Override
        public void onFinish() {
            codeButton.setEnabled(true);
            codeButton.setText("重新获取");
        }
    };

    EventHandler eventHandler = new EventHandler() {
        @Override
        public void afterEvent(final int event, final int result, final Object data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs for every callback, so the loading dialog closes whether the request
                    // succeeded or failed.
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                }
            });
            if (result == SMSSDK.RESULT_COMPLETE) {
                // A verified code opens the new-password screen with name and userNum. finish
                // removes this screen, so Back does not return to it.
                if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("提交验证码成功");
                            startActivity(new Intent(mContext, InputNewPasswordActivity.class)
                                    .putExtra("name",userName)
                                    .putExtra("userNum",userNum));
                            finish();
                        }
                    });
                } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("获取验证码成功");
                            // Prevents repeat requests until the countdown's onFinish re-enables
                            // the button.
                            codeButton.setEnabled(false);
                            countDownTimer.start();
                        }
                    });
                }
            } else {
                try {
                    // On failure, the message is parsed as JSON with "status" and "detail". Any
                    // cast or parse exception is caught and ignored.
                    Throwable throwable = (Throwable) data;
                    throwable.printStackTrace();
                    JSONObject object = new JSONObject(throwable.getMessage());
                    final String des = object.optString("detail");//错误描述
                    int status = object.optInt("status");//错误代码
                    // A toast appears only for a positive status with a non-empty detail. A status
                    // of 0 or an empty detail shows nothing.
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
        return R.layout.ac_forget_password;
    }
}
