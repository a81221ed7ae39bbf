package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.JsonParser;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.api.auth.AuthResponse;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.ab;
import okhttp3.ac;
import okhttp3.e;
import okhttp3.f;

/**
 * Reports one request's outcome to the stored callback via ResultDelivery, either as an
 * AuthResponse or as an ApiError.
 */
public final class ApiClient$2 implements f {
    final ApiClient apiClient;
    final ApiCallback callback;

    public ApiClient$2(ApiClient apiClient, ApiCallback callback) {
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
        // The body is closed on both branches, even if parsing throws.
        try (ac body = response.g) {
            if (response.b()) {
                ResultDelivery.deliver(this.callback, JsonParser.getInstance().fromJson(body.d(), AuthResponse.class));
            } else {
                ResultDelivery.deliver(this.callback, ApiError.fromResponse(response.c, response.d_4, body.d()));
            }
        }
    }
}
