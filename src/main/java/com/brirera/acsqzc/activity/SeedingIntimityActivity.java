/*
 * Screen opened from the login screen's privacy link; it picks one of two layouts by the stored
 * independent_app boolean, then calls setStatusBarFont(false) from its base activity.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.PreferenceHelper;

import android.os.Bundle;

import com.brirera.acsqzc.R;

public class SeedingIntimityActivity extends BaseActivity2 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceHelper.getInstance().getBoolean("independent_app")) {
            setContentView(R.layout.activity_seeding_intimity1);
        }else{
            setContentView(R.layout.activity_seeding_intimity);
        }
        setStatusBarFont(false);
    }
}
