package com.ixrinia.student.personal.login;

import android.os.Bundle;

import cn.bluemobi.dylan.base.BaseActivity;

/**
 * The sign-in screen in its plainest form: only the class is used (the bind-phone screen closes an
 * open one); it does no sign-in itself.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected int getContentView() {
        return 0;
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
    }

    @Override
    public void initTitleBar() {
        setTitle("登录");
    }

    @Override
    public void initData() {
    }

    @Override
    public void addListener() {
    }
}
