package util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrinia.student.App;

/**
 * The coupon app's settings, kept in one SharedPreferences file.
 */
public class PreferenceHelper {
    private static final PreferenceHelper instance = new PreferenceHelper();

    public static PreferenceHelper getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /** The preferences file itself, for listening to changes. */
    public SharedPreferences getPrefs() {
        return prefs();
    }

    public boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** The stored number, 0 when there is none. */
    public int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** The stored text, "" when there is none. */
    public String getString(String key) {
        return prefs().getString(key, "");
    }

    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
