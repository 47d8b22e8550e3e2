/*
 * Picks one of two service layouts from the stored "independent_app" flag, using
 * activity_seeding_service1 when it is true, and sets the status bar font after the content view.
 */
package com.brirera.acsqzc.activity;

import app.base.ui.activity.BaseActivity2;

import util.PreferenceHelper;

import android.os.Bundle;

import com.brirera.acsqzc.R;

public class ServiceActivity extends BaseActivity2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PreferenceHelper.getInstance().getBoolean("independent_app")) {
            setContentView(R.layout.activity_seeding_service1);
        } else {
            setContentView(R.layout.activity_seeding_service);
        }
        this.setStatusBarFont(false);
    }


}
