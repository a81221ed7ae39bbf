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
 * Delivers to val$callback either an AuthResponse parsed from a successful reply or an ApiError.
 */
public final class RegisterCallback implements Callback {
    
    final ApiClient this$0;

	public RegisterCallback(ApiClient this$0, ApiCallback val$callback) {
        this.this$0 = this$0;
		this.val$callback = val$callback;
	}

	final ApiCallback val$callback;

    @Override
    public final void onFailure(Call call, IOException e) {
        ResultDelivery.deliver(val$callback, ApiError.fromMessage(e.getLocalizedMessage()));
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                // string() reads the whole body, and it can be read only once, so each branch
                // reads it exactly once.
                ApiError error = ApiError.fromResponse(response.code(), response.message(), body.string());
                ResultDelivery.deliver(val$callback, error);
            } else {
                AuthResponse result = JsonHelper.getInstance().fromJson(body.string(), AuthResponse.class);
                ResultDelivery.deliver(val$callback, result);
            }
        } catch (RuntimeException e) {
            // JSON that does not parse as the expected shape reaches the callback as an ApiError.
            ResultDelivery.deliver(val$callback, ApiError.fromMessage(e.getLocalizedMessage()));
        } catch (Throwable th) {
            // body may be null. The check stops close from hiding the first exception behind a
            // NullPointerException.
            if (body != null) {
                try {
                    body.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        if (body != null) {
            body.close();
        }
    }
}
