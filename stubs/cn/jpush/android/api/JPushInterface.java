// Stands in for the JPush push SDK (no push service here): it keeps the device's tags.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Push registration: the tags set last replace the earlier ones. */
public class JPushInterface {
    private static final Set<String> tags = new LinkedHashSet<>();

    public static void setTags(Context context, Set<String> newTags, TagAliasCallback callback) {
        synchronized (tags) {
            tags.clear();
            tags.addAll(newTags);
        }
        if (callback != null) {
            callback.gotResult(0, null, Collections.unmodifiableSet(new LinkedHashSet<>(newTags)));
        }
    }

    /** Test getter: the tags this device is registered under. */
    public static Set<String> getTags() {
        synchronized (tags) {
            return new LinkedHashSet<>(tags);
        }
    }
}
