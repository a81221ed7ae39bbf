package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geappkit.community.model.TopicDetail;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

/**
 * Like TopicCallback, but a successful body becomes a TopicDetail, anything else an ApiError,
 * both via ResultDelivery.
 */
public final class TopicDetailCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public TopicDetailCallback(ApiClient client, ApiCallback apiCallback) {
        apiClient = client;
        callback = apiCallback;
    }

    /**
     * The IOException is reduced to its localized message.
     */
    @Override
    public final void onFailure(Call call, IOException e) {
        com.ralmevan.geappkit.api.ApiError error = com.ralmevan.geappkit.api.ApiError.fromMessage(
            e.getLocalizedMessage()
        );
        com.ralmevan.geappkit.api.ResultDelivery.deliver(callback, error);
    }


    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            // Read before the branch but used only when response.isSuccessful() is false.
            int responseCode = response.code();
            String statusMessage = response.message();
            if (!response.isSuccessful()) {
                String responseJsonString = body.string();
                ApiError error = com.ralmevan.geappkit.api.ApiError.fromResponse(
                    responseCode,
                    statusMessage,
                    responseJsonString
                );
                ResultDelivery.deliver(callback, error);
            } else {
                String responseJsonString = body.string();
                // Parse failures from fromJson are caught below and delivered as an ApiError; the
                // body is closed after the catch.
                Topic topic = JsonHelper.get().fromJson(responseJsonString, TopicDetail.class);
                ResultDelivery.deliver(callback, topic);
            }
        } catch (RuntimeException e) {
            // JSON that does not parse as the expected shape reaches the callback as an ApiError.
            ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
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
