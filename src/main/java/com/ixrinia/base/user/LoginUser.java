package com.ixrinia.base.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrinia.student.App;

/**
 * The signed-in student, kept in the SharedPreferences file "login_user" (sign-in writes userId,
 * account, schoolId and isNoPrompt there; the setters keep what the screens learn later).
 */
public class LoginUser {
    private static final LoginUser loginUser = new LoginUser();

    public static LoginUser getLoginUser() {
        return loginUser;
    }

    private SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences("login_user", Context.MODE_PRIVATE);
    }

    public String getUserId() {
        return prefs().getString("userId", "");
    }

    public String getAccount() {
        return prefs().getString("account", "");
    }

    public String getSchoolId() {
        return prefs().getString("schoolId", "");
    }

    public boolean isNoPrompt() {
        return prefs().getBoolean("isNoPrompt", false);
    }

    public String getSchoolName() {
        return prefs().getString("schoolName", "");
    }

    public void setSchoolName(String schoolName) {
        prefs().edit().putString("schoolName", schoolName).apply();
    }

    public String getServerUrl() {
        return prefs().getString("serverUrl", "");
    }

    public void setServerUrl(String serverUrl) {
        prefs().edit().putString("serverUrl", serverUrl).apply();
    }

    public int getSysType() {
        return prefs().getInt("sysType", 0);
    }

    public void setSysType(int sysType) {
        prefs().edit().putInt("sysType", sysType).apply();
    }

    public void setAppId(String appId) {
        prefs().edit().putString("appId", appId).apply();
    }

    public void setIsOpenKeep(int isOpenKeep) {
        prefs().edit().putInt("isOpenKeep", isOpenKeep).apply();
    }

    public void setPhone(String phone) {
        prefs().edit().putString("phone", phone).apply();
    }
}
