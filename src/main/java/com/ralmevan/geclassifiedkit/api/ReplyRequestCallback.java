/*
 * Handles one reply: a 2xx body is mapped by JsonHelper into a Reply, while a failed call or a
 * non-2xx reply becomes an ApiError. Either value is passed to the ApiCallback through
 * ResultDelivery.deliver, and the response body is closed whether onResponse returns or throws.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.community.model.Reply;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

public final class ReplyRequestCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public ReplyRequestCallback(ApiClient client, ApiCallback apiCallback) {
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
                // string() reads the body to its end, so it is consumed here and cannot be read a
                // second time afterwards.
                String responseJsonString = body.string();
                ApiError error = com.ralmevan.geappkit.api.ApiError.fromResponse(
                    responseCode,
                    statusMessage,
                    responseJsonString
                );
                ResultDelivery.deliver(callback, error);
            } else {
                String responseJsonString = body.string();
                // No RuntimeException catch follows, so a body that cannot be mapped to Reply
                // propagates after the body is closed.
                Reply reply = JsonHelper.get().fromJson(responseJsonString, Reply.class);
                ResultDelivery.deliver(callback, reply);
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
            // Precise rethrow keeps this legal under the IOException clause.
            throw cause;
        }
        if (body != null) {
            body.close();
        }
    }
}
