package com.ralmevan.geappkit.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.ralmevan.geappkit.json.adapter.DateJsonAdapter;

import java.util.Date;

/** The shared Gson of the API layer, with the API's date format. */
public final class JsonHelper {
    private static final JsonHelper instance = new JsonHelper();
    public final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateJsonAdapter()).create();

    public static JsonHelper getInstance() {
        return instance;
    }

    public static JsonHelper get() {
        return instance;
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(JsonElement json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
