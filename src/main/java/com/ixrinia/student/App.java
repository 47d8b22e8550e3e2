package com.ixrinia.student;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application context for helpers that have none of their own.
 */
public class App extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The coupon helper's swipe-away cards (tip card, reminders) measure against this.
        util.PreferenceHelper.getInstance().putInt("screenWidth", getResources().getDisplayMetrics().widthPixels);
    }
}
