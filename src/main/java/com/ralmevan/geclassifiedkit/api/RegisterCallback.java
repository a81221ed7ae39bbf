/*
 * Handles one OkHttp request outcome. onFailure covers transport errors, and onResponse inspects
 * the status. A non-2xx reply keeps its code, reason and body text in an ApiError. A 2xx body is
 * parsed as AuthResponse. A RuntimeException raised anywhere in the try block is delivered as an
 * ApiError, and the body is then closed normally. Only IOExceptions and Errors leave onResponse,
 * after the body has been closed.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geclassifiedkit.api.response.AuthResponse;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Delivers to callback either an AuthResponse parsed from a successful reply or an ApiError.
 */
public final class RegisterCallback implements Callback {
    
    final ApiClient apiClient;

	public RegisterCallback(ApiClient apiClient, ApiCallback callback) {
        this.apiClient = apiClient;
		this.callback = callback;
	}

	final ApiCallback callback;

    @Override
    public final void onFailure(Call call, IOException e) {
        // With no response available, the error is built only from the exception's localized
        // message.
        ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                // body.string() reads the entire reply, so the error includes the server's text
                // along with the status.
                ApiError error = ApiError.fromResponse(response.code(), response.message(), body.string());
                ResultDelivery.deliver(callback, error);
            } else {
                // If the text is not valid AuthResponse JSON, the RuntimeException is handled by
                // the catch below rather than propagated.
                AuthResponse result = JsonHelper.getInstance().fromJson(body.string(), AuthResponse.class);
                ResultDelivery.deliver(callback, result);
            }
        } catch (RuntimeException e) {
            // JSON that does not parse as the expected shape reaches the callback as an ApiError.
            ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
        } catch (Throwable cause) {
            // The body is released before rethrowing, and a failure to close is attached to the
            // original exception as suppressed.
            if (body != null) {
                try {
                    body.close();
                } catch (Throwable closeError) {
                    cause.addSuppressed(closeError);
                }
            }
            // Precise rethrow lets this Throwable pass the throws IOException clause.
            throw cause;
        }
        // Both the normal path and the RuntimeException path reach this close.
        if (body != null) {
            body.close();
        }
    }
}
