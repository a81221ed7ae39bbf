/*
 * Delivers the result of one call: a 2xx body mapped to a UserReview, or an ApiError for a failed
 * call or an error status. ReviewLoadCallback maps successful replies the same way, while
 * ReviewUpdateCallback also turns runtime parse errors into an ApiError. All results pass through
 * ResultDelivery.deliver, and the body is closed on each exit.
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

public final class ReviewCreateCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public ReviewCreateCallback(ApiClient client, ApiCallback apiCallback) {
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
            if (!response.isSuccessful()) {
                // A 409 or 422, for example, lands here; the body text is kept so
                // ApiError.fromResponse can use whatever the server wrote.
                String responseJsonString = body.string();
                com.ralmevan.geappkit.api.ApiError error = com.ralmevan.geappkit.api.ApiError.fromResponse(
                    responseCode,
                    statusMessage,
                    responseJsonString
                );
                ResultDelivery.deliver(callback, error);
            } else {
                String responseJsonString = body.string();
                // A mapping exception here skips delivery, passes to the catch below, and leaves
                // onResponse after the body is closed.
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
            throw cause;
        }
        if (body != null) {
            // Normal exit only; the catch path has already closed the body.
            body.close();
        }
    }
}
