/*
 * Handles the reply of an asynchronous OkHttp call that returns an account. OkHttp calls onFailure
 * when no reply arrives and onResponse otherwise. A 2xx reply is parsed into Account by the shared
 * JsonHelper, and any other status becomes an ApiError with the code, the message and the body.
 * onResponse closes the body by hand on each path.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geclassifiedkit.model.Account;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Delivers the Account parsed from a successful reply, or an ApiError for any other status.
 */
public final class VerifiedAccountCallback implements Callback {
    
    final ApiClient apiClient;

	public VerifiedAccountCallback(ApiClient apiClient, ApiCallback callback) {
        this.apiClient = apiClient;
		this.callback = callback;
	}

	final ApiCallback callback;

    @Override
    public final void onFailure(Call call, IOException e) {
        // A transport failure carries only the exception's localized message, with no status or
        // body.
        ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
    }

    /**
     * Runtime exceptions from reading or parsing become an ApiError and then fall through to the
     * close below. Any other throwable closes the body and is rethrown.
     */
    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                ApiError error = ApiError.fromResponse(response.code(), response.message(), body.string());
                ResultDelivery.deliver(callback, error);
            } else {
                Account result = JsonHelper.getInstance().fromJson(body.string(), Account.class);
                ResultDelivery.deliver(callback, result);
            }
        } catch (RuntimeException e) {
            // JSON that does not parse as the expected shape reaches the callback as an ApiError.
            ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
        } catch (Throwable cause) {
            // The body is closed even when reading it throws. A close error is attached as
            // suppressed so the first exception is rethrown.
            if (body != null) {
                try {
                    body.close();
                } catch (Throwable closeError) {
                    cause.addSuppressed(closeError);
                }
            }
            // cause is never reassigned, so Java's precise rethrow lets it leave a method that
            // declares only IOException.
            throw cause;
        }
        // Reached after success, after an error status and after a caught runtime exception, so
        // each of those paths closes the body once.
        if (body != null) {
            body.close();
        }
    }
}
