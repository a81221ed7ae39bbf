/*
 * Maps the reply of one OkHttp call to a Topic or an ApiError and hands it to the ApiCallback
 * through ResultDelivery.deliver. A 2xx body goes through JsonHelper; a non-2xx reply keeps its
 * code, status message and body text in the ApiError. Runtime exceptions in the try also become an
 * ApiError, and the body is closed afterwards.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.community.model.Topic;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

public final class TopicCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public TopicCallback(ApiClient client, ApiCallback apiCallback) {
        apiClient = client;
        callback = apiCallback;
    }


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
            int responseCode = response.code();
            String statusMessage = response.message();
            // A 500 reply, for example, is reported from here without any attempt to map its body
            // to a Topic.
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
                // A mapping error here skips the delivery on the next line, so callback gets only
                // the ApiError from the catch.
                Topic topic = JsonHelper.get().fromJson(responseJsonString, Topic.class);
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
            // Checked exceptions and Errors reach here; both are rethrown after the close.
            throw cause;
        }
        if (body != null) {
            // The normal exit and the RuntimeException path both close the body here.
            body.close();
        }
    }
}
