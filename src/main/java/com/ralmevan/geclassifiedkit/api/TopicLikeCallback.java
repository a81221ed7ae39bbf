/*
 * Reads a like-state reply for the ApiCallback: the "liked" field of a JSON object body is
 * delivered as a boolean through ResultDelivery.deliver. The body is parsed into a Gson tree, not
 * a model class. Failed calls, non-2xx replies, non-object bodies and runtime errors in the try
 * become an ApiError, and the body is closed on every exit.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiCallback;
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

public final class TopicLikeCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public TopicLikeCallback(ApiClient client, ApiCallback apiCallback) {
        apiClient = client;
        callback = apiCallback;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        com.ralmevan.geappkit.api.ApiError error = com.ralmevan.geappkit.api.ApiError.fromMessage(
            e.getLocalizedMessage()
        );
        com.ralmevan.geappkit.api.ResultDelivery.deliver(callback, error);
    }


    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            int responseCode = response.code();
            String statusMessage = response.message();
            if (!response.isSuccessful()) {
                String responseJsonString = body.string();
                com.ralmevan.geappkit.api.ApiError error = com.ralmevan.geappkit.api.ApiError.fromResponse(
                    responseCode,
                    statusMessage,
                    responseJsonString
                );
                com.ralmevan.geappkit.api.ResultDelivery.deliver(callback, error);
            } else {
                String responseJsonString = body.string();
                // parseString throws JsonSyntaxException, a RuntimeException, on malformed text
                // such as {"liked":, so the catch below reports it as an ApiError.
                JsonElement jsonTree = JsonParser.parseString(responseJsonString);

                // A parsed array, primitive or JSON null gets the fixed "Not a JSON object"
                // message.
                if (jsonTree instanceof JsonObject) {
                    JsonObject jsonObject = jsonTree.getAsJsonObject();
                    // For an absent key this yields null and the next line throws
                    // NullPointerException; a nested object or array under "liked" throws
                    // ClassCastException instead.
                    JsonPrimitive likedValue = jsonObject.getAsJsonPrimitive("liked");
                    // JSON true gives true; a non-boolean value is parsed as text, so "True" gives
                    // true and 0 gives false.
                    boolean liked = likedValue.getAsBoolean();
                    com.ralmevan.geappkit.api.ResultDelivery.deliver(callback, liked);
                } else {
                    com.ralmevan.geappkit.api.ResultDelivery.deliver(callback,
                        com.ralmevan.geappkit.api.ApiError.fromMessage("Not a JSON object"));
                }
            }
        } catch (RuntimeException e) {
            // JSON that does not parse as the expected shape, or lacks "liked", reaches the
            // callback as an ApiError.
            com.ralmevan.geappkit.api.ResultDelivery.deliver(callback,
                com.ralmevan.geappkit.api.ApiError.fromMessage(e.getLocalizedMessage()));
        } catch (Throwable cause) {
            // Close the body without hiding the original failure
            if (body != null) {
                try {
                    body.close();
                } catch (Throwable closeError) {
                    cause.addSuppressed(closeError);
                }
            }
            // Checked exceptions and Errors are rethrown after the close.
            throw cause;
        }
        if (body != null) {
            body.close();
        }
    }
}
