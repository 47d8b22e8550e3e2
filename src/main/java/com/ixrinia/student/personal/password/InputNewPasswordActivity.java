/*
 * Reads both password entries and trims them. It checks in order that the first is not empty and
 * that both match, showing a toast and stopping at the first check that fails. Only then does it
 * send resetPassword with the userNum extra and the trimmed password, and it closes the screen
 * when the call succeeds.
 */
package com.ixrinia.student.personal.password;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrinia.student.R;
import com.ixrinia.student.api.ApiService;

import java.util.Map;

import cn.bluemobi.dylan.base.BaseActivity;
import cn.bluemobi.dylan.http.Http;
import cn.bluemobi.dylan.http.HttpCallBack;

/** Sets a new password (entered twice) for the account of the extra userNum, then closes. */
public class InputNewPasswordActivity extends BaseActivity {
    private EditText passwordInput;
    private EditText againInput;
    private Button submitButton;

    @Override
    protected int getContentView() {
        return R.layout.ac_input_new_password;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        passwordInput = findViewById(R.id.et_password);
        againInput = findViewById(R.id.et_password_again);
        submitButton = findViewById(R.id.bt_submit);
        ((TextView) findViewById(R.id.tv_name)).setText(getIntent().getStringExtra("name"));
    }

    @Override
    public void initTitleBar() {
        setTitle("设置新密码");
    }

    @Override
    public void initData() {
    }

    @Override
    public void addListener() {
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String password = passwordInput.getText().toString().trim();
        if (password.isEmpty()) {
            showToast("密码不能为空");
            return;
        }
        // The entries are compared after trimming, so entries that differ only in surrounding
        // spaces match, and the trimmed value is what gets sent.
        if (!password.equals(againInput.getText().toString().trim())) {
            showToast("两次输入的密码不一致");
            return;
        }
        Http.with(mContext)
                .setObservable(Http.getApiService(ApiService.class).resetPassword(getIntent().getStringExtra("userNum"), password))
                .setDataListener(new HttpCallBack() {
                    @Override
                    public void netOnSuccess(Map<String, Object> data) {
                        // The screen finishes only on success; any other outcome leaves it open
                        // for another try.
                        finish();
                    }
                });
    }
}
