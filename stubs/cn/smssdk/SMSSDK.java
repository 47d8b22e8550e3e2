// Stands in for the MobTech SMS verification SDK (cn.smssdk): it issues a code per phone, "texts"
// it (a test reads it with getSentCode) and checks the code submitted, answering the registered
// EventHandlers on its own thread as the SDK does.
package cn.smssdk;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Random random = new SecureRandom();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SMSSDK");
        thread.setDaemon(true);
        return thread;
    });

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    /** Texts a new 4-digit code to the phone unless the send handler answers true (cancel). */
    public static void getVerificationCode(String country, String phone, String tempCode, OnSendMessageHandler handler) {
        worker.execute(() -> {
            if (handler != null && handler.onSendMessage(country, phone)) {
                return;
            }
            codes.put(country + phone, String.format("%04d", random.nextInt(10000)));
            afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, true);
        });
    }

    /** The code last texted to the phone counts once; any other answers error 468. */
    public static void submitVerificationCode(String country, String phone, String code) {
        worker.execute(() -> {
            if (code != null && codes.remove(country + phone, code)) {
                Map<String, Object> data = new HashMap<>();
                data.put("country", country);
                data.put("phone", phone);
                afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
            } else {
                afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
                        new Throwable("{\"status\":468,\"detail\":\"验证码错误\"}"));
            }
        });
    }

    /** Test getter: the code texted to this phone and not yet used, or null. */
    public static String getSentCode(String country, String phone) {
        return codes.get(country + phone);
    }

    private static void afterEvent(int event, int result, Object data) {
        for (EventHandler handler : handlers) {
            handler.afterEvent(event, result, data);
        }
    }
}
