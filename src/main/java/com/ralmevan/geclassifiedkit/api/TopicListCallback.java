package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.forum.model.TopicListItem;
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
 * Builds a list of TopicListItem from a JSON array body, or an ApiError on failure, and hands
 * either to callback via ResultDelivery.
 */
public final class TopicListCallback implements f {
    final ApiCallback callback;
    final ApiClient apiClient;

    public TopicListCallback(ApiClient client, ApiCallback callback1) {
        apiClient = client;
        callback = callback1;
    }

    /**
     * No response exists here, so the ApiError holds only the localized message.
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
                // parseString is static; it throws on malformed JSON, which the catch rethrows
                // after closing the body.
                JsonElement jsonTree = JsonParser.parseString(responseJsonString);
                // getAsJsonArray would throw for an object or primitive, so the type is tested
                // first.
                if (jsonTree instanceof JsonArray) {
                    JsonArray list = jsonTree.getAsJsonArray();
                    ArrayList itemList = new ArrayList();

                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        JsonElement itemJsonTree = (JsonElement) iterator.next();
                        // getAsJsonObject throws if an element is not an object, aborting the
                        // whole list.
                        TopicListItem item = (TopicListItem) JsonHelper.get().fromJson(itemJsonTree.getAsJsonObject(), TopicListItem.class);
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
        // Closing after the try keeps a close failure on the success path visible.
        if (body != null) {
            body.close();
        }
    }
}
