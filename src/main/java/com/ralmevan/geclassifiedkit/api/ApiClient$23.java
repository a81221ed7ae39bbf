package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ResultDelivery;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.ab;
import okhttp3.ac;
import okhttp3.e;
import okhttp3.f;

/**
 * Reports one request's outcome via ResultDelivery; a success carries no parsed payload.
 */
public final class ApiClient$23 implements f {
    final ApiClient apiClient;
    final ApiCallback callback;

    public ApiClient$23(ApiClient apiClient, ApiCallback callback) {
        this.apiClient = apiClient;
        this.callback = callback;
    }

    /**
     * No response exists here, so the error carries only the exception's localized message.
     */
    @Override
    public final void a(IOException exception) {
        ResultDelivery.deliver(this.callback, ApiError.fromMessage(exception.getLocalizedMessage()));
    }

    @Override
    public final void a(e call, ab response) throws EOFException {
        // The body is read only to build the error; on success it is just closed.
        try (ac body = response.g) {
            if (response.b()) {
                ResultDelivery.deliver(this.callback, "");
            } else {
                ResultDelivery.deliver(this.callback, ApiError.fromResponse(response.c, response.d_4, body.d()));
            }
        }
    }
}
