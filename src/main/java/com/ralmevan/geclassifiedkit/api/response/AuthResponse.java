/*
 * Gson fills both fields from the JSON keys account and token. Either one stays null if its key is
 * absent.
 */
package com.ralmevan.geclassifiedkit.api.response;

import com.ralmevan.geclassifiedkit.model.Account;
import com.google.gson.annotations.SerializedName;

/** The answer of the log-in and register endpoints: the account and its API token. */
public class AuthResponse {

    @SerializedName("account")           public Account account;
    @SerializedName("token")             public String token;
}
