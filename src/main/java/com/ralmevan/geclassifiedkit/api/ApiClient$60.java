/*
 * Bridges one OkHttp request to an ApiCallback. OkHttp invokes either onFailure, for a
 * transport-level IOException, or onResponse, for any HTTP reply. Each of these ends in one
 * ResultDelivery call, unless reading or parsing the body throws. In that case the exception
 * leaves onResponse after the body has been closed.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geclassifiedkit.api.response.ClassifiedItemResponse;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Turns the reply to one ApiClient request into a single ResultDelivery call on callback. A
 * successful reply is parsed as ClassifiedItemResponse.
 */
public final class ApiClient$60 implements Callback {
    
    final ApiClient apiClient;

	public ApiClient$60(ApiClient apiClient, ApiCallback callback) {
        this.apiClient = apiClient;
		this.callback = callback;
	}

	final ApiCallback callback;

    @Override
    public final void onFailure(Call call, IOException e) {
        // No response exists on this path, so the ApiError is built only from the exception's
        // localized message.
        ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                // isSuccessful is false for codes outside 200 to 299, for example 404 or 500, so
                // the status code, reason phrase and full body text go into the error.
                ApiError error = ApiError.fromResponse(response.code(), response.message(), body.string());
                ResultDelivery.deliver(callback, error);
            } else {
                // The whole body is read as text and then mapped onto ClassifiedItemResponse.
                ClassifiedItemResponse result = JsonHelper.getInstance().fromJson(body.string(), ClassifiedItemResponse.class);
                ResultDelivery.deliver(callback, result);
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
        // On the normal path the body is released after the result has been delivered.
        if (body != null) {
            body.close();
        }
    }
}
