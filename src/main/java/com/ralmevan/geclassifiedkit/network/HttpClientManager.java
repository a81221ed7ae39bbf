package com.ralmevan.geclassifiedkit.network;

import okhttp3.OkHttpClient;

/**
 * The one base OkHttpClient of the app. Clients with their own interceptors are built from it with
 * newBuilder(), so they share its connection pool and dispatcher.
 */
public final class HttpClientManager {
    private static final HttpClientManager instance = new HttpClientManager();

    public final OkHttpClient client = new OkHttpClient();

    public static HttpClientManager getInstance() {
        return instance;
    }

    private HttpClientManager() {
    }
}
