/*
 * Maps the result of one OkHttp call onto the stored ApiCallback through ResultDelivery. A network
 * failure or a non-2xx status becomes an ApiError. A 2xx status becomes an empty string, and the
 * body stays unread. The body is closed on both exit paths of onResponse.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ResultDelivery;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ApiClient$66 implements Callback {
    
    final ApiClient apiClient;

	public ApiClient$66(ApiClient apiClient, ApiCallback callback) {
        this.apiClient = apiClient;
		this.callback = callback;
	}

	final ApiCallback callback;

    @Override
    public final void onFailure(Call call, IOException e) {
        // The error has only the exception's localized message to go on.
        ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                // Reading body.string() consumes the whole reply before the error is built from
                // code, message and text.
                ApiError error = ApiError.fromResponse(response.code(), response.message(), body.string());
                ResultDelivery.deliver(callback, error);
            } else {
                // Nothing from a successful body is passed on.
                ResultDelivery.deliver(callback, "");
            }
        } catch (Throwable cause) {
            if (body != null) {
                try {
                    body.close();
                } catch (Throwable closeError) {
                    cause.addSuppressed(closeError);
                }
            }
            // Any IOException or unchecked exception from reading or delivery propagates once the
            // body is closed.
            throw cause;
        }
        if (body != null) {
            body.close();
        }
    }
}
