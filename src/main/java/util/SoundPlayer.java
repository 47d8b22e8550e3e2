package util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.ixrinia.student.App;

import java.util.UUID;

/**
 * The coupon app's session holder: the app key (ak) and session id sent with every request. Both
 * are made once per install and kept in the preferences. Also plays the coupon windows' sound.
 */
public class SoundPlayer {
    private static final SoundPlayer instance = new SoundPlayer();

    /** Makes the app key and session id on first use, then returns the holder. */
    public static SoundPlayer getInstance() {
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        if (prefs.getString("ak").isEmpty()) {
            prefs.putString("ak", UUID.randomUUID().toString().replace("-", ""));
        }
        if (prefs.getString("sessionid").isEmpty()) {
            prefs.putString("sessionid", UUID.randomUUID().toString().replace("-", ""));
        }
        return instance;
    }

    public static String getAppKey() {
        getInstance();
        return PreferenceHelper.getInstance().getString("ak");
    }

    public static String getSessionId() {
        getInstance();
        return PreferenceHelper.getInstance().getString("sessionid");
    }

    /** Who uses the helper: the app it runs in. */
    public static UserInfo getUserInfo() {
        return new UserInfo();
    }

    public static class UserInfo {
        /** The name of the app the helper runs in, as the phone shows it. */
        public String getAppName() {
            Context context = App.getAppContext();
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
    }

    public static Context getAppContext() {
        return App.getAppContext();
    }

    /** Plays the short notification beep a coupon window may come with. */
    public static void play(Context context) {
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
    }
}
