// Stands in for the MobTech SMS SDK's event callback.
package cn.smssdk;

/** Hears SMSSDK's results on the SDK's thread; data is a Throwable when result is RESULT_ERROR. */
public abstract class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
