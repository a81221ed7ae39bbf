/*
 * Maps the reply of one OkHttp call to a UserReview or an ApiError for the ApiCallback, delivering
 * either through ResultDelivery.deliver. Unlike ReviewCreateCallback and ReviewLoadCallback,
 * runtime exceptions raised in the try become an ApiError instead of escaping. Non-runtime
 * throwables are still rethrown after the body is closed, and every other path closes it once
 * after the try.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.model.UserReview;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

public final class ReviewUpdateCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public ReviewUpdateCallback(ApiClient client, ApiCallback apiCallback) {
        apiClient = client;
        callback = apiCallback;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        ApiError error = com.ralmevan.geappkit.api.ApiError.fromMessage(
            e.getLocalizedMessage()
        );
        ResultDelivery.deliver(callback, error);
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            // Only the error branch needs these; a 2xx reply ignores them.
            int responseCode = response.code();
            String statusMessage = response.message();
            if (!response.isSuccessful()) {
                String responseJsonString = body.string();
                // For a status such as 404 the body text, code and message all go into the
                // ApiError.
                com.ralmevan.geappkit.api.ApiError error = com.ralmevan.geappkit.api.ApiError.fromResponse(
                    responseCode,
                    statusMessage,
                    responseJsonString
                );
                ResultDelivery.deliver(callback, error);
            } else {
                String responseJsonString = body.string();
                // Parse failures thrown by fromJson are delivered by the catch as an ApiError, and
                // the body is closed after it.
                UserReview userReview = JsonHelper.get().fromJson(responseJsonString, UserReview.class);
                ResultDelivery.deliver(callback, userReview);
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
            // An IOException from body.string() lands here rather than in the RuntimeException
            // catch, since it is checked.
            throw cause;
        }
        if (body != null) {
            // Reached after a normal exit and after the RuntimeException catch.
            body.close();
        }
    }
}
