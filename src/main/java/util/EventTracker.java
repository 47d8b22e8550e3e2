package util;

import android.content.Context;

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
}
