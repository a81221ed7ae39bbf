/*
 * OkHttp callback for a classified list request. A non-2xx reply becomes an ApiError. A 2xx body
 * is parsed into a JSON tree, each array element is mapped to a ClassifiedItem, and the resulting
 * ArrayList goes to the stored callback through ResultDelivery. The body is closed by hand instead
 * of with try-with-resources: the catch closes it and rethrows on any failure, and the normal path
 * closes it after the try.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Handles a reply whose success body is a JSON array, and delivers an ArrayList of ClassifiedItem.
 */
public final class ClassifiedListCallback implements Callback {
    
    final ApiClient apiClient;

	public ClassifiedListCallback(ApiClient apiClient, ApiCallback callback) {
        this.apiClient = apiClient;
		this.callback = callback;
	}

	final ApiCallback callback;

    @Override
    public final void onFailure(Call call, IOException e) {
        ResultDelivery.deliver(callback, ApiError.fromMessage(e.getLocalizedMessage()));
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // Taken before the try so that both the catch and the final close can reach it; the null
        // checks around close cover a response without a body.
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                // For a non-2xx status, the code, message and full body text go into the ApiError.
                ApiError error = ApiError.fromResponse(response.code(), response.message(), body.string());
                ResultDelivery.deliver(callback, error);
            } else {
                // JsonParser.parseString is Gson's static parser; malformed text throws
                // JsonSyntaxException, which passes through the catch below and is rethrown after
                // the body is closed.
                JsonElement jsonElement = JsonParser.parseString(body.string());
                if (jsonElement instanceof JsonArray) {
                    JsonArray jsonArray = jsonElement.getAsJsonArray();
                    ArrayList classifieds = new ArrayList();
                    // Each element is converted separately through getAsJsonObject() and JsonHelper. The list
                    // keeps array order, one item per entry, and an empty array delivers an empty
                    // list.
                    for (JsonElement element : jsonArray) {
                        classifieds.add(JsonHelper.getInstance().fromJson(element.getAsJsonObject(), ClassifiedItem.class));
                    }
                    ResultDelivery.deliver(callback, classifieds);
                }
            }
        } catch (Throwable cause) {
            // Closing before the rethrow releases the body even if parsing fails. A close error is
            // kept as suppressed on the first one.
            if (body != null) {
                try {
                    body.close();
                } catch (Throwable closeError) {
                    cause.addSuppressed(closeError);
                }
            }
            // Rethrowing a Throwable compiles because Java's precise rethrow lets the catch
            // variable carry only the try block's checked type, IOException.
            throw cause;
        }
        if (body != null) {
            body.close();
        }
    }
}
