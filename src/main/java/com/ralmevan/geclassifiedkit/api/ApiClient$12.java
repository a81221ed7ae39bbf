package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.JsonParser;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.model.Banner;
import com.google.gson.i;
import com.google.gson.k;
import com.google.gson.n;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.ab;
import okhttp3.ac;
import okhttp3.e;
import okhttp3.f;

/**
 * Reports one request's outcome via ResultDelivery, either as a list of Banner objects or as an
 * ApiError.
 */
public final class ApiClient$12 implements f {
    final ApiClient apiClient;
    final ApiCallback callback;

    public ApiClient$12(ApiClient apiClient, ApiCallback callback) {
        this.apiClient = apiClient;
        this.callback = callback;
    }

    /**
     * No response exists here, so the error carries only the exception's localized message.
     */
    @Override
    public final void a(IOException exception) {
        ResultDelivery.deliver(this.callback, ApiError.fromMessage(exception.getLocalizedMessage()));
    }

    @Override
    public final void a(e call, ab response) throws EOFException {
        // The body is closed on both branches, even if parsing throws.
        try (ac body = response.g) {
            if (response.b()) {
                // The body is parsed as a tree first, so each item can be mapped to a Banner on
                // its own.
                k element = new n().a(body.d());
                if (element instanceof i) {
                    i array = element.h();
                    // Items keep the order the iterator yields them in, and no items give an empty
                    // list.
                    List banners = new ArrayList();
                    Iterator it = array.iterator();
                    while (it.hasNext()) {
                        banners.add((Banner) JsonParser.getInstance().fromJson(((k) it.next()).g(), Banner.class));
                    }
                    ResultDelivery.deliver(this.callback, banners);
                }
            } else {
                ResultDelivery.deliver(this.callback, ApiError.fromResponse(response.c, response.d_4, body.d()));
            }
        }
    }
}
