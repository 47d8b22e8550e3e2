// Stands in for the MobTech SMS SDK's before-sending hook.
package cn.smssdk;

/** Called before a code is texted; answering true cancels the sending. */
public interface OnSendMessageHandler {
    boolean onSendMessage(String country, String phone);
}
