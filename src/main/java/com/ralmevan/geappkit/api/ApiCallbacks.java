package com.ralmevan.geappkit.api;

/** The names ApiClient delivers its outcomes under; both go through ResultDelivery. */
public final class ApiCallbacks {
    private ApiCallbacks() {
    }

    public static <T> void onSuccess(ApiCallback<T> callback, T result) {
        ResultDelivery.postSuccess(callback, result);
    }

    public static void onError(ApiCallback<?> callback, ApiError error) {
        ResultDelivery.postFailure(callback, error);
    }
}
