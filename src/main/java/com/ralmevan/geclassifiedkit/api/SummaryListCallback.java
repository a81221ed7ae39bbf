/*
 * Decodes a JSON array reply into an ArrayList of Summary for the ApiCallback, delivered through
 * ResultDelivery.deliver. The body text is parsed into a Gson tree, checked to be an array, and
 * each element is mapped by JsonHelper in order. Failed calls, non-2xx replies, non-array bodies
 * and runtime exceptions in the try all become an ApiError; the body is closed afterwards on every
 * path.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.model.Summary;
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

public final class SummaryListCallback implements Callback {
    final ApiCallback callback;
    final ApiClient apiClient;

    public SummaryListCallback(ApiClient client, ApiCallback apiCallback) {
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

                // Throws on malformed JSON; the catch delivers it as an ApiError.
                JsonElement jsonTree = JsonParser.parseString(responseJsonString);

                // A top-level object such as {"items":[]} is not unwrapped; it gets "Not a JSON
                // array".
                if (jsonTree instanceof JsonArray) {
                    JsonArray list = jsonTree.getAsJsonArray();
                    // Raw list holding Summary values in array order.
                    ArrayList itemList = new ArrayList();

                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        JsonElement itemJsonTree = (JsonElement) iterator.next();
                        // A non-object element such as a string makes getAsJsonObject throw
                        // IllegalStateException; the catch then delivers one ApiError and drops
                        // the summaries mapped so far, so a three-element array with a bad third
                        // element yields no list.
                        Summary item = (Summary) JsonHelper.get().fromJson(itemJsonTree.getAsJsonObject(), Summary.class);
                        itemList.add(item);
                    }

                    // For [] the loop does not run and an empty list is delivered.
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
            // Only non-runtime throwables, such as an IOException from reading the body, get here.
            throw cause;
        }
        if (body != null) {
            // Runs after a normal exit or after the RuntimeException catch.
            body.close();
        }
    }
}
