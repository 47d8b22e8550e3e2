package util;

import api.ApiClient;

/**
 * Cancels the requests still pending for a screen. Only the screen in front sends requests, so its
 * pending calls are those of the API client.
 */
public class RequestCanceller {
    private static final RequestCanceller instance = new RequestCanceller();

    public static RequestCanceller getInstance() {
        return instance;
    }

    public void cancel(Object screen) {
        ApiClient.client().dispatcher().cancelAll();
    }
}
