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
 * Parses a successful body as a UserReview; any other outcome becomes an ApiError. Both reach
 * callback through ResultDelivery.
 */
public final class ReviewLoadCallback implements f {
    final ApiCallback callback;
    final ApiClient apiClient;

    public ReviewLoadCallback(ApiClient apiClient1, ApiCallback apiCallback) {
        apiClient = apiClient1;
        callback = apiCallback;
    }

    /**
     * Keeps only the exception's localized message; its stack and cause are dropped.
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
            // Code and status message are read up front but used only on the error branch.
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
        // A close failure on the success path is thrown as is, with nothing to suppress it into.
        if (body != null) {
            body.close();
        }
    }
}
