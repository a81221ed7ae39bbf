package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.model.UserReview;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.ab;
import okhttp3.ac;
import okhttp3.e;
import okhttp3.f;

/**
 * Delivers a UserReview parsed from a successful body, or an ApiError built from the response,
 * through ResultDelivery.
 */
public final class ReviewUpdateCallback implements f {
    final ApiCallback callback;
    final ApiClient apiClient;

    public ReviewUpdateCallback(ApiClient client, ApiCallback callback1) {
        apiClient = client;
        callback = callback1;
    }

    /**
     * An IOException here becomes an ApiError holding only its localized message.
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
            String statusMessage = response.d;
            if (!response.b()) {
                String responseJsonString = body.d();
                com.ralmevan.geappkit.api.ApiError error = com.ralmevan.geappkit.api.ApiError.fromResponse(
                    responseCode,
                    statusMessage,
                    responseJsonString
                );
                ResultDelivery.deliver(callback, error);
            } else {
                String responseJsonString = body.d();
                // Parse failures thrown by fromJson are rethrown by the catch after the body is
                // closed.
                UserReview userReview = JsonHelper.get().fromJson(responseJsonString, UserReview.class);
                ResultDelivery.deliver(callback, userReview);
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
            // The original throwable is rethrown unchanged, with any close error attached as
            // suppressed.
            throw cause;
        }
        if (body != null) {
            body.close();
        }
    }
}
