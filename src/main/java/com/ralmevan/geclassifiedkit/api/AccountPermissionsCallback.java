/*
 * OkHttp callback for one request. onFailure turns a transport error into an ApiError. onResponse
 * maps a 2xx body to AccountPermissions through JsonHelper, or builds an ApiError from the status
 * code, message and body text. Each outcome goes to the stored ApiCallback through ResultDelivery.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.model.AccountPermissions;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

/**
 * Reports one request's outcome to the stored callback via ResultDelivery, either as
 * AccountPermissions or as an ApiError.
 */
public final class AccountPermissionsCallback implements Callback {
    final ApiClient apiClient;
    final ApiCallback callback;

    public AccountPermissionsCallback(ApiClient apiClient, ApiCallback callback) {
        this.apiClient = apiClient;
        this.callback = callback;
    }

    /**
     * No response exists here, so the error carries only the exception's localized message.
     */
    @Override
    public final void onFailure(Call call, IOException exception) {
        ResultDelivery.deliver(this.callback, ApiError.fromMessage(exception.getLocalizedMessage()));
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // The body is closed on both branches, even if parsing throws.
        try (ResponseBody body = response.body()) {
            if (response.isSuccessful()) {
                // body.string() reads the whole body into memory and can be consumed only once;
                // each branch reads it exactly once.
                ResultDelivery.deliver(this.callback, JsonHelper.getInstance().fromJson(body.string(), AccountPermissions.class));
            } else {
                // A non-2xx status, for example 404, carries its code, reason phrase and raw error
                // body into the ApiError.
                ResultDelivery.deliver(this.callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
            }
        }
    }
}
