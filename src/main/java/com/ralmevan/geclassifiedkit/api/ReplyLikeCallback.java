/*
 * Reads a like-state reply and delivers the boolean value of its "liked" field to the ApiCallback
 * through ResultDelivery.deliver. The body is parsed into a Gson tree rather than mapped to a
 * model class. Network failures, non-2xx replies, non-object bodies and runtime errors in the try
 * all end as an ApiError, and the body is closed afterwards.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

public final class ReplyLikeCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public ReplyLikeCallback(ApiClient client, ApiCallback apiCallback) {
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
                // Malformed JSON throws here; the catch delivers it as an ApiError.
                JsonElement jsonTree = JsonParser.parseString(responseJsonString);

                // A body that parses to an array, a primitive or null, such as [true], gets "Not a
                // JSON object".
                if (jsonTree instanceof JsonObject) {
                    JsonObject jsonObject = jsonTree.getAsJsonObject();
                    // getAsJsonPrimitive returns null when the key is absent, so {} fails with a
                    // NullPointerException on the next line and ends in the catch; a nested object
                    // or array under "liked" fails the cast instead.
                    JsonPrimitive likedValue = jsonObject.getAsJsonPrimitive("liked");
                    // Gson returns a JSON boolean directly and otherwise parses the text with
                    // Boolean.parseBoolean: {"liked":"TRUE"} yields true, while {"liked":1} or
                    // {"liked":"yes"} yields false without error.
                    boolean liked = likedValue.getAsBoolean();
                    ResultDelivery.deliver(callback, liked);
                } else {
                    ResultDelivery.deliver(callback, ApiError.fromMessage("Not a JSON object"));
                }
            }
        } catch (RuntimeException e) {
            // JSON that does not parse as the expected shape, or lacks "liked", reaches the
            // callback as an ApiError.
            ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
        } catch (Throwable cause) {
            // Close the body without hiding the original failure
            if (body != null) {
                try {
                    body.close();
                } catch (Throwable closeError) {
                    cause.addSuppressed(closeError);
                }
            }
            // Only non-runtime throwables reach here, such as an IOException while reading the
            // body.
            throw cause;
        }
        if (body != null) {
            body.close();
        }
    }
}
