package util;

import android.content.Context;

import com.ixrinia.student.App;

/**
 * Records the app's events: how often each event id happened, kept in the "events" preferences.
 */
public class EventTracker {
    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance() {
        return instance;
    }

    public void onEvent(Context context, String eventId) {
        android.content.SharedPreferences events = context.getApplicationContext()
                .getSharedPreferences("events", Context.MODE_PRIVATE);
        events.edit().putInt(eventId, events.getInt(eventId, 0) + 1).apply();
        AppLog.log("EventTracker", eventId);
    }

    /** Records the event once more for the given target app, under "eventId:packageName". */
    public void trackWithPackage(String eventId, String packageName) {
        onEvent(App.getAppContext(), eventId + ":" + packageName);
    }
}
