package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.forum.model.Topic;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.ab;
import okhttp3.ac;
import okhttp3.e;
import okhttp3.f;

/**
 * Delivers a forum Topic parsed from a successful body, or an ApiError, to callback via
 * ResultDelivery.
 */
public final class TopicCallback implements f {
    final ApiCallback callback;
    final ApiClient apiClient;

    public TopicCallback(ApiClient client, ApiCallback callback1) {
        apiClient = client;
        callback = callback1;
    }


    /**
     * Only the localized message of the IOException reaches the ApiError.
     */
    @Override
    public final void a(IOException e) {
        com.ralmevan.geappkit.api.ApiError error = com.ralmevan.geappkit.api.ApiError.fromMessage(
            e.getLocalizedMessage()
        );
        com.ralmevan.geappkit.api.ResultDelivery.deliver(callback, error);
    }


    @Override
    public final void a(e call, ab response) throws EOFException {
        ac body = response.g;
        try {
            int responseCode = response.c;
            String statusMessage = response.d;
            // On failure the body text, code and status message all go into ApiError.fromResponse.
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
                Topic topic = JsonHelper.get().fromJson(responseJsonString, com.ralmevan.geappkit.forum.model.Topic.class);
                ResultDelivery.deliver(callback, topic);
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
            // Rethrows the original throwable; a close error rides along as suppressed.
            throw cause;
        }
        // On the normal path a close failure propagates directly.
        if (body != null) {
            body.close();
        }
    }
}
