package com.ralmevan.geclassifiedkit.api;

import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.api.ApiError;
import com.ralmevan.geappkit.api.JsonParser;
import com.ralmevan.geappkit.api.ResultDelivery;
import com.ralmevan.geclassifiedkit.api.auth.AuthResponse;
import com.ralmevan.geclassifiedkit.api.auth.AuthResult;
import com.google.gson.k;
import com.google.gson.m;
import com.google.gson.n;
import com.google.gson.o;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.ab;
import okhttp3.ac;
import okhttp3.e;
import okhttp3.f;

/**
 * Reports one request's outcome via ResultDelivery, either as an AuthResult or as an ApiError.
 */
public final class ApiClient$3 implements f {
    final ApiClient apiClient;
    final ApiCallback callback;

    public ApiClient$3(ApiClient apiClient, ApiCallback callback) {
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
        try (ac body = response.g) {
            if (response.b()) {
                // The text is kept in a local because it feeds two parses: the tree read here and
                // the AuthResponse mapping below.
                String json = body.d();
                k element = new n().a(json);
                if (element instanceof m) {
                    o signupRequiredValue = element.g().a("signup_required");
                    // When signup_required is true, authResponse is left unset, so callers must
                    // check signupRequired before reading it.
                    AuthResult authResult = new AuthResult();
                    authResult.signupRequired = signupRequiredValue.f();
                    if (authResult.signupRequired) {
                        ResultDelivery.deliver(this.callback, authResult);
                    } else {
                        // The whole body, not just one field, is mapped to AuthResponse.
                        authResult.authResponse = JsonParser.getInstance().fromJson(json, AuthResponse.class);
                        ResultDelivery.deliver(this.callback, authResult);
                    }
                }
            } else {
                ResultDelivery.deliver(this.callback, ApiError.fromResponse(response.c, response.d_4, body.d()));
            }
        }
    }
}
