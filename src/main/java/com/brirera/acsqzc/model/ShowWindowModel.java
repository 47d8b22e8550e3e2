package com.brirera.acsqzc.model;

/**
 * What is kept per target app about its coupon windows: the screen key (the day) under which its
 * first window was shown.
 */
public class ShowWindowModel {
    private String appName;
    private String showBigWindowData = "";

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getShowBigWindowData() {
        return showBigWindowData;
    }

    public void setShowBigWindowData(String showBigWindowData) {
        this.showBigWindowData = showBigWindowData;
    }
}
