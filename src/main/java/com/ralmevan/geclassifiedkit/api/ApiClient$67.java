/*
 * Converts one OkHttp outcome into a single ResultDelivery call on callback. An IOException in
 * onFailure and a status outside 200 to 299 become an ApiError. A successful status becomes an
 * empty string, and the body content is ignored. onResponse closes the body on both its normal and
 * its exceptional exit.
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

public final class ApiClient$67 implements Callback {
    
    final ApiClient apiClient;

	public ApiClient$67(ApiClient apiClient, ApiCallback callback) {
        this.apiClient = apiClient;
		this.callback = callback;
	}

	final ApiCallback callback;

    @Override
    public final void onFailure(Call call, IOException e) {
        // The only information available here is the exception's localized message.
        ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                // The status code, reason phrase and body text together make up the error.
                ApiError error = ApiError.fromResponse(response.code(), response.message(), body.string());
                ResultDelivery.deliver(callback, error);
            } else {
                // The success reply's body is never read, only closed.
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
            throw cause;
        }
        // This close comes after delivery, on the path where nothing was thrown.
        if (body != null) {
            body.close();
        }
    }
}
