/*
 * Parses the whole reply into a Gson tree, checks that it is an array, and maps each element to a
 * Topic with JsonHelper, collecting them in array order. Network failures and non-2xx replies are
 * reported with the ApiError factories, as are non-array bodies and runtime exceptions raised in
 * the try. The response body is closed once on every path.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.community.model.Topic;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

/**
 * Builds a list of Topic from a JSON array body, or an ApiError on failure, and hands
 * either to callback via ResultDelivery.
 */
public final class TopicListCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public TopicListCallback(ApiClient client, ApiCallback apiCallback) {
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
            // Captured up front but only read by the error branch.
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
                // parseString is static; it throws on malformed JSON, which the catch delivers
                // as an ApiError.
                JsonElement jsonTree = JsonParser.parseString(responseJsonString);
                // A body like {"topics":[]} is not searched for an inner array; it is reported as
                // "Not a JSON array".
                if (jsonTree instanceof JsonArray) {
                    JsonArray list = jsonTree.getAsJsonArray();
                    // Raw list, filled with Topic values in JSON order.
                    ArrayList itemList = new ArrayList();

                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        JsonElement itemJsonTree = (JsonElement) iterator.next();
                        // A non-object element, such as the null in [{}, null], makes
                        // getAsJsonObject throw IllegalStateException; the whole list is abandoned
                        // and the catch delivers one ApiError.
                        Topic item = (Topic) JsonHelper.get().fromJson(itemJsonTree.getAsJsonObject(), Topic.class);
                        itemList.add(item);
                    }

                    // For [] the loop is skipped and an empty list is delivered.
                    ResultDelivery.deliver(callback, itemList);
                } else {
                    ResultDelivery.deliver(callback, ApiError.fromMessage("Not a JSON array"));
                }
            }
        } catch (RuntimeException e) {
            // JSON that does not parse as the expected shape reaches the callback as an ApiError.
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
            // An IOException from reading the body, or an Error, arrives here and is rethrown
            // after the close.
            throw cause;
        }
        if (body != null) {
            // Also reached after the RuntimeException catch, which does not rethrow.
            body.close();
        }
    }
}
