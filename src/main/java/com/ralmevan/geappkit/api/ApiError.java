package com.ralmevan.geappkit.api;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A failed request: a transport failure (no status code) or an HTTP error response, whose DRF style
 * {"detail": ...} body gives the detail.
 */
public class ApiError {
    public static final String NETWORK_RESPONSE_DOMAIN = "com.ralmevan.geappkit.apikit.network_response";
    public static final String NETWORK_DOMAIN = "com.ralmevan.geappkit.apikit.network";

    public String domain;
    public int statusCode;
    private String message;
    private String detail;

    public static ApiError fromMessage(String message) {
        ApiError error = new ApiError();
        error.domain = NETWORK_DOMAIN;
        error.message = message;
        return error;
    }

    public static ApiError fromResponse(int code, String httpMessage, String body) {
        ApiError error = new ApiError();
        error.domain = NETWORK_RESPONSE_DOMAIN;
        error.statusCode = code;
        error.message = httpMessage;
        try {
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject()) {
                JsonElement detail = ((JsonObject) json).get("detail");
                if (detail != null && detail.isJsonPrimitive()) {
                    error.detail = detail.getAsString();
                    error.message = error.detail;
                }
            }
        } catch (RuntimeException ignored) {
            // not JSON: the HTTP status message stands
        }
        return error;
    }

    public String getDetail() {
        return detail;
    }

    public String getMessage() {
        return message;
    }

    public void log() {
        Log.w("ApiError", domain + " " + statusCode + ": " + message);
    }

    public void report() {
        log();
    }
}
