package com.ralmevan.geappkit.api;

import android.os.Handler;
import android.os.Looper;

/** Hands a request's outcome to its callback on the main thread, where callers update their views. */
public final class ResultDelivery {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ResultDelivery() {
    }

    /** Delivers an ApiError to the failure method and anything else to onSuccess. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliver(ApiCallback callback, Object result) {
        if (callback == null) {
            return;
        }
        mainHandler.post(() -> {
            if (result instanceof ApiError) {
                callback.onFailure((ApiError) result);
            } else {
                callback.onSuccess(result);
            }
        });
    }

    public static <T> void postSuccess(ApiCallback<T> callback, T result) {
        deliver(callback, result);
    }

    public static void postFailure(ApiCallback<?> callback, ApiError error) {
        deliver(callback, error);
    }
}
