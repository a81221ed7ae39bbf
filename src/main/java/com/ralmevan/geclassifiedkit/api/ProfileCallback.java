package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.model.Profile;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.ab;
import okhttp3.ac;
import okhttp3.e;
import okhttp3.f;

/**
 * Turns a response into an ApiError or a single Profile, delivered to callback through
 * ResultDelivery.
 */
public final class ProfileCallback implements f {
    final ApiCallback callback;
    final ApiClient apiClient;

    public ProfileCallback(ApiClient client, ApiCallback callback1) {
        apiClient = client;
        callback = callback1;
    }

    /**
     * A failure with no response carries only the exception's localized message into the ApiError.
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
            int responseCode = response.c;
            String statusMessage = response.d;
            // When response.b() is false the body is still read, so its text goes into
            // ApiError.fromResponse along with code and status message.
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
            throw cause;
        }
        // Reached only when the try completed; a close failure here propagates directly.
        if (body != null) {
            body.close();
        }
    }
}
