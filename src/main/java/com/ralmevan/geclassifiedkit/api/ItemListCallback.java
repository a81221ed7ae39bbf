/*
 * Decodes a JSON array reply into an ArrayList of Item and hands it to the ApiCallback through
 * ResultDelivery.deliver. The array is parsed into a Gson tree first, then each element is mapped
 * by JsonHelper one at a time. Network failures, non-2xx replies, non-array bodies and any
 * RuntimeException raised in the try become an ApiError; only other throwables are rethrown, after
 * the body is closed.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.common.model.Item;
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

public final class ItemListCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public ItemListCallback(ApiClient client, ApiCallback apiCallback) {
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
                // A body that parses but is not an array, such as {} or null, gets the fixed
                // message "Not a JSON array".
                if (jsonTree instanceof JsonArray) {
                    JsonArray list = jsonTree.getAsJsonArray();
                    // Raw list; it holds only Item values, in the order of the JSON array.
                    ArrayList itemList = new ArrayList();

                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        JsonElement itemJsonTree = (JsonElement) iterator.next();
                        // getAsJsonObject throws IllegalStateException for a non-object element,
                        // so an array such as [{}, 5] fails at the second element; the catch then
                        // sends a single ApiError and the items already mapped are dropped.
                        Item item = (Item) JsonHelper.get().fromJson(itemJsonTree.getAsJsonObject(), Item.class);
                        itemList.add(item);
                    }

                    // An empty array [] skips the loop and delivers an empty list.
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
            throw cause;
        }
        if (body != null) {
            // Also reached after the RuntimeException catch, since that catch does not rethrow, so
            // the body is closed on that path too.
            body.close();
        }
    }
}
