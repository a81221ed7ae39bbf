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
 * Same handling as TopicCallback: a successful body becomes a Topic, anything else an ApiError,
 * both via ResultDelivery.
 */
public final class TopicDetailCallback implements f {
    final ApiCallback callback;
    final ApiClient apiClient;

    public TopicDetailCallback(ApiClient client, ApiCallback callback1) {
        apiClient = client;
        callback = callback1;
    }

    /**
     * The IOException is reduced to its localized message.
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
            // Read before the branch but used only when response.b() is false.
            int responseCode = response.c;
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
                // Parse failures from fromJson are caught below, the body closed, and the failure
                // rethrown.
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
            throw cause;
        }
        // The success path closes here, outside the try, so the body is closed exactly once either
        // way.
        if (body != null) {
            body.close();
        }
    }
}
