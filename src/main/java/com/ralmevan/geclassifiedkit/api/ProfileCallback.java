/*
 * Maps the reply of one OkHttp call to a Profile or an ApiError and hands the result to the
 * ApiCallback through ResultDelivery.deliver. onFailure covers requests that got no response;
 * onResponse covers every reply, successful or not. The response body is read once as a string and
 * closed afterwards, including when an exception escapes.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.model.Profile;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

public final class ProfileCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public ProfileCallback(ApiClient client, ApiCallback apiCallback) {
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
            // Both values are taken before the branch, but only the error branch uses them; a 2xx
            // reply ignores them.
            int responseCode = response.code();
            String statusMessage = response.message();
            // When response.isSuccessful() is false the body is still read, so its text goes into
            // ApiError.fromResponse along with code and status message.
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
                // There is no RuntimeException catch here, so a body that JsonHelper cannot map
                // leaves onResponse as an exception instead of an ApiError.
                Profile profile = JsonHelper.get().fromJson(responseJsonString, Profile.class);
                ResultDelivery.deliver(callback, profile);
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
            // The body was closed just above, so this path skips the close after the try and the
            // body is closed once.
            throw cause;
        }
        if (body != null) {
            body.close();
        }
    }
}
