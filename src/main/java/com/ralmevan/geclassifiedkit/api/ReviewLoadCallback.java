/*
 * Converts the reply of one OkHttp call into a UserReview or an ApiError and gives it to the
 * ApiCallback through ResultDelivery.deliver. onFailure handles calls with no response; onResponse
 * branches on the status code, reads the body once as text, and closes it on both the normal and
 * the exceptional exit.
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

public final class ReviewLoadCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public ReviewLoadCallback(ApiClient client, ApiCallback apiCallback) {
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
            // Read before branching; for a 2xx reply such as 200 they go unused and only the body
            // text matters.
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
                // Without a RuntimeException catch, an unmappable body propagates out of
                // onResponse instead of reaching callback as an ApiError.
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
            // A close error, if any, travels as a suppressed exception on cause.
            throw cause;
        }
        if (body != null) {
            body.close();
        }
    }
}
