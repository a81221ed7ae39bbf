/*
 * Delivers an AuthResponse or an ApiError for one OkHttp request. onFailure reports transport
 * errors, and onResponse either records the non-2xx status or parses a 2xx body as AuthResponse. A
 * RuntimeException from the try block is not rethrown, because it is delivered as an ApiError.
 * Only IOExceptions and Errors propagate.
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

public final class ApiClient$68 implements Callback {
    
    final ApiClient apiClient;

	public ApiClient$68(ApiClient apiClient, ApiCallback callback) {
        this.apiClient = apiClient;
		this.callback = callback;
	}

	final ApiCallback callback;

    @Override
    public final void onFailure(Call call, IOException e) {
        // A transport failure carries only the exception's localized message into the error.
        ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                // For a status such as 401, the code, reason phrase and body text are all kept.
                ApiError error = ApiError.fromResponse(response.code(), response.message(), body.string());
                ResultDelivery.deliver(callback, error);
            } else {
                // The full body text is parsed. A parse failure throws a RuntimeException, which
                // the catch below turns into an ApiError.
                AuthResponse result = JsonHelper.getInstance().fromJson(body.string(), AuthResponse.class);
                ResultDelivery.deliver(callback, result);
            }
        } catch (RuntimeException e) {
            // JSON that does not parse as the expected shape reaches the callback as an ApiError.
            ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
        } catch (Throwable cause) {
            // Closing on the failure path too releases the body when reading it throws. A close
            // error is suppressed under the first exception.
            if (body != null) {
                try {
                    body.close();
                } catch (Throwable closeError) {
                    cause.addSuppressed(closeError);
                }
            }
            throw cause;
        }
        // After the RuntimeException branch, control falls through to here, so the body is closed
        // on that path too.
        if (body != null) {
            body.close();
        }
    }
}
