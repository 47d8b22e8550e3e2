// Stands in for the JPush push SDK's tag/alias result callback.
package cn.jpush.android.api;

import java.util.Set;

/** Result of setting tags or an alias; responseCode 0 is success. */
public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
