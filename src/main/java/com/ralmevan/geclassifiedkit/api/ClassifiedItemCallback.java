package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.api.response.ClassifiedItemResponse;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.ab;
import okhttp3.ac;
import okhttp3.e;
import okhttp3.f;

/**
 * Delivers a ClassifiedItemResponse parsed from a successful body, or an ApiError, to callback via
 * ResultDelivery.
 */
public final class ClassifiedItemCallback implements f {
    final ApiCallback callback;
    final ApiClient apiClient;

    public ClassifiedItemCallback(ApiClient client, ApiCallback callback1) {
        apiClient = client;
        callback = callback1;
    }

    /**
     * Only the exception's localized message reaches the ApiError.
     */
    @Override
    public final void a(IOException e) {
        ApiError error = com.ralmevan.geappkit.api.ApiError.fromMessage(
            e.getLocalizedMessage()
        );
        ResultDelivery.deliver(callback, error);
    }


    @Override
    public final void a(e call, ab response) throws EOFException {
        ac body = response.g;
        try {
            int responseCode = response.c;
            // Used only on the error branch, together with the body text.
            String statusMessage = response.d;
            if (!response.b()) {
                String responseJsonString = body.d();
                ApiError error = com.ralmevan.geappkit.api.ApiError.fromResponse(
                    responseCode,
                    statusMessage,
                    responseJsonString
                );
                ResultDelivery.deliver(callback, error);
            } else {
                String responseJsonString = body.d();
                // Parse failures thrown here are rethrown after the body is closed.
                ClassifiedItemResponse itemResponse = JsonHelper.get().fromJson(responseJsonString, ClassifiedItemResponse.class);
                ResultDelivery.deliver(callback, itemResponse);
            }
        } catch (Throwable cause) {
            // Close the body without hiding the original failure
            if (body != null) {
                try {
                    body.close();
                } catch (Throwable closeError) {
                    cause.addSuppressed(closeError);
                }
            }
            throw cause;
        }
        // Closing outside the try means the body is closed once on each path.
        if (body != null) {
            body.close();
        }
    }
}
