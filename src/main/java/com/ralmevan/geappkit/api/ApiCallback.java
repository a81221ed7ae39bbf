package com.ralmevan.geappkit.api;

/**
 * Outcome of one API request. Callers override onFailure or onError: a failure is delivered to
 * onFailure, which hands it on to onError unless overridden.
 */
public interface ApiCallback<T> {
    void onSuccess(T result);

    default void onFailure(ApiError error) {
        onError(error);
    }

    default void onError(ApiError error) {
        error.log();
    }
}
