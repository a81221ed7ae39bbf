/*
 * OkHttp callback for a banner list request. A 2xx body is parsed as a JSON tree, each array
 * element is mapped to a Banner through JsonHelper, and the list is delivered through
 * ResultDelivery. Non-2xx replies and transport failures become ApiError values carrying either
 * the status details or the exception message.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.model.Banner;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

/**
 * Reports one request's outcome via ResultDelivery, either as a list of Banner objects or as an
 * ApiError.
 */
public final class BannerListCallback implements Callback {
    final ApiClient apiClient;
    final ApiCallback callback;

    public BannerListCallback(ApiClient apiClient, ApiCallback callback) {
        this.apiClient = apiClient;
        this.callback = callback;
    }

    /**
     * No response exists here, so the error carries only the exception's localized message.
     */
    @Override
    public final void onFailure(Call call, IOException exception) {
        ResultDelivery.deliver(this.callback, ApiError.fromMessage(exception.getLocalizedMessage()));
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        // The body is closed on both branches, even if parsing throws.
        try (ResponseBody body = response.body()) {
            if (response.isSuccessful()) {
                // The body is parsed as a tree first, so each item can be mapped to a Banner on
                // its own.
                JsonElement element = new JsonParser().parse(body.string());
                if (element instanceof JsonArray) {
                    JsonArray array = element.getAsJsonArray();
                    // Items keep the order the iterator yields them in, and no items give an empty
                    // list.
                    List banners = new ArrayList();
                    Iterator it = array.iterator();
                    while (it.hasNext()) {
                        // getAsJsonObject throws IllegalStateException for an element that is not
                        // an object, such as a bare number, so a single such element fails the
                        // whole list.
                        banners.add((Banner) JsonHelper.getInstance().fromJson(((JsonElement) it.next()).getAsJsonObject(), Banner.class));
                    }
                    ResultDelivery.deliver(this.callback, banners);
                }
            } else {
                // A non-2xx status, for example 500, passes its code, reason phrase and raw body
                // text into the ApiError, and the parsing branch is never entered.
                ResultDelivery.deliver(this.callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
            }
        }
    }
}
