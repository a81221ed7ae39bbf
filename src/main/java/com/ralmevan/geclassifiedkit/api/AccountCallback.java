/*
 * Turns the outcome of one OkHttp call into a single result for an ApiCallback. A transport
 * failure or a non-2xx reply becomes an ApiError, while a 2xx body is mapped by JsonHelper into an
 * Account; both are handed on through ResultDelivery.deliver. onResponse closes the response body
 * whether it returns or throws.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.model.Account;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

public final class AccountCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public AccountCallback(ApiClient client, ApiCallback apiCallback) {
        apiClient = client;
        callback = apiCallback;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        ApiError error = com.ralmevan.geappkit.api.ApiError.fromMessage(
            e.getLocalizedMessage()
        );
        ResultDelivery.deliver(callback, error);
    }


    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            int responseCode = response.code();
            String statusMessage = response.message();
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
                // A mapping failure here is not turned into an ApiError: the Throwable catch
                // closes the body and rethrows it, so callback receives nothing for this response.
                Account account = JsonHelper.get().fromJson(responseJsonString, Account.class);
                ResultDelivery.deliver(callback, account);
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
            // Rethrowing a Throwable compiles under the IOException clause only because the try
            // can throw no other checked exception; a new checked call inside it would break this.
            throw cause;
        }
        if (body != null) {
            body.close();
        }
    }
}
