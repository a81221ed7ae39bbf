/*
 * Reports the outcome of a call whose successful reply carries no result the caller needs.
 * Failures and non-2xx replies become an ApiError, and any 2xx reply delivers the empty string;
 * both go through ResultDelivery.deliver. The body is closed after every response.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiCallback;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

public final class EmptyResultCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public EmptyResultCallback(ApiClient client, ApiCallback apiCallback) {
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
            // Code and status are used only when response.isSuccessful() is false.
            int responseCode = response.code();
            String statusMessage = response.message();
            if (!response.isSuccessful()) {
                String responseJsonString = body.string();
                com.ralmevan.geappkit.api.ApiError error = com.ralmevan.geappkit.api.ApiError.fromResponse(
                    responseCode,
                    statusMessage,
                    responseJsonString
                );
                com.ralmevan.geappkit.api.ResultDelivery.deliver(callback, error);
            } else {
                // The success branch never reads the body, so a 204 with no content and a 200 with
                // a JSON payload both yield ""; the close below still releases the body.
                com.ralmevan.geappkit.api.ResultDelivery.deliver(callback, "");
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
            // Only exceptions from reading the error body or from delivery land here; the body is
            // closed before rethrowing.
            throw cause;
        }
        if (body != null) {
            body.close();
        }
    }
}
