/*
 * Handles the reply to a request whose successful body is one JSON object, mapped by JsonHelper
 * into a ClassifiedItemResponse and handed to the ApiCallback through ResultDelivery.deliver.
 * Network failures and non-2xx replies become an ApiError delivered the same way. The response
 * body is closed once on every path through onResponse.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.api.response.ClassifiedItemResponse;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

public final class ClassifiedItemCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public ClassifiedItemCallback(ApiClient client, ApiCallback apiCallback) {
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
            int responseCode = response.code();
            String statusMessage = response.message();
            // OkHttp counts codes 200 to 299 as successful, so a 404 or a 500 takes this branch
            // and its body text is passed to ApiError.fromResponse.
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
                // If this mapping throws, the exception leaves onResponse through the catch below
                // after the body is closed.
                ClassifiedItemResponse itemResponse = JsonHelper.get().fromJson(responseJsonString, ClassifiedItemResponse.class);
                ResultDelivery.deliver(callback, itemResponse);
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
            // Reached only after a normal exit from the try, so the body is not closed twice.
            body.close();
        }
    }
}
