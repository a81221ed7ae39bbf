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

import okhttp3.ab;
import okhttp3.ac;
import okhttp3.e;
import okhttp3.f;

/**
 * Turns a response into either an ApiError or a list of Item objects, delivered to callback
 * through ResultDelivery.
 */
public final class ItemListCallback implements f {
    final ApiCallback callback;
    final ApiClient apiClient;

    public ItemListCallback(ApiClient client, ApiCallback callback1) {
        apiClient = client;
        callback = callback1;
    }

    /**
     * Only the exception's localized message survives into the ApiError.
     */
    @Override
    public final void a(IOException e) {
        com.ralmevan.geappkit.api.ApiError error = com.ralmevan.geappkit.api.ApiError.fromMessage(
            e.getLocalizedMessage()
        );
        com.ralmevan.geappkit.api.ResultDelivery.deliver(callback, error);
    }

    @Override
    public final void a(e call, ab response) throws EOFException {
        ac body = response.g;
        try {
            int responseCode = response.c;
            String statusMessage = response.d;
            if (!response.b()) {
                String responseJsonString = body.d();
                ApiError error = com.ralmevan.geappkit.api.ApiError.fromResponse(
                    responseCode,
                    statusMessage,
                    responseJsonString
                );
                ResultDelivery.deliver(callback, error);
            } else {
                String responseJsonString = body.d();
                JsonParser jsonParser = new JsonParser();
                // Malformed JSON throws here; the catch closes the body and rethrows.
                JsonElement jsonTree = JsonParser.parseString(responseJsonString);
                // Guards getAsJsonArray, which throws for any non-array value.
                if (jsonTree instanceof JsonArray) {
                    JsonArray list = jsonTree.getAsJsonArray();
                    ArrayList itemList = new ArrayList();

                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        JsonElement itemJsonTree = (JsonElement) iterator.next();
                        // Every element must be a JSON object or getAsJsonObject throws; items
                        // keep the array's order.
                        Item item = (Item) JsonHelper.get().fromJson(itemJsonTree.getAsJsonObject(), Item.class);
                        itemList.add(item);
                    }

                    ResultDelivery.deliver(callback, itemList);
                }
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
            throw cause;
        }
        // Closing here instead of in a finally avoids a second close on the failure path.
        if (body != null) {
            body.close();
        }
    }
}
