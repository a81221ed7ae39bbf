/*
 * OkHttp callback for an auth request whose 2xx reply is a JSON object. It reads signup_required
 * first, then delivers an AuthResult that either only flags sign-up or also carries the full
 * AuthResponse. Non-2xx replies and transport failures become ApiError values. Any runtime failure
 * while parsing is caught and delivered as an ApiError too, so it does not reach OkHttp as an
 * exception.
 */
package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.JsonHelper;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.api.response.AuthResponse;
import com.ralmevan.geclassifiedkit.api.auth.AuthResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;

/**
 * Reports one request's outcome via ResultDelivery, either as an AuthResult or as an ApiError.
 */
public final class AuthResultCallback implements Callback {
    final ApiClient apiClient;
    final ApiCallback callback;

    public AuthResultCallback(ApiClient apiClient, ApiCallback callback) {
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
        try (ResponseBody body = response.body()) {
            if (response.isSuccessful()) {
                // The text is kept in a local because it feeds two parses: the tree read here and
                // the AuthResponse mapping below.
                String json = body.string();
                JsonElement element = new JsonParser().parse(json);
                // A top-level array, string or number fails this check and yields the "Not a JSON
                // object" error without reading any field.
                if (element instanceof JsonObject) {
                    JsonPrimitive signupRequiredValue = element.getAsJsonObject().getAsJsonPrimitive("signup_required");
                    // When signup_required is true, authResponse is left unset, so callers must
                    // check signupRequired before reading it.
                    AuthResult authResult = new AuthResult();
                    // For example, a body with "signup_required": false among its fields takes the
                    // else branch, and the same text is then mapped to AuthResponse; true delivers
                    // the flag alone.
                    authResult.signupRequired = signupRequiredValue.getAsBoolean();
                    if (authResult.signupRequired) {
                        ResultDelivery.deliver(this.callback, authResult);
                    } else {
                        // The whole body, not just one field, is mapped to AuthResponse.
                        authResult.authResponse = JsonHelper.getInstance().fromJson(json, AuthResponse.class);
                        ResultDelivery.deliver(this.callback, authResult);
                    }
                } else {
                    ResultDelivery.deliver(this.callback, ApiError.fromMessage("Not a JSON object"));
                }
            } else {
                // body.string(), here and in the success branch, can throw IOException. The
                // RuntimeException catch does not take it, so it propagates out of onResponse to
                // OkHttp.
                ResultDelivery.deliver(this.callback, ApiError.fromResponse(response.code(), response.message(), body.string()));
            }
        } catch (RuntimeException e) {
            // JSON that does not parse, or lacks signup_required, reaches the callback as an ApiError.
            ResultDelivery.deliver(this.callback, ApiError.fromMessage(e.getLocalizedMessage()));
        }
    }
}
