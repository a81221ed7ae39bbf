/*
 * A plain holder with public, mutable fields and no logic. The flag starts false and the response
 * null until a caller sets them.
 */
package com.ralmevan.geclassifiedkit.api.auth;

import com.ralmevan.geclassifiedkit.api.response.AuthResponse;

/**
 * The outcome of a social log-in: either the account must sign up first (signupRequired), or the
 * log-in succeeded with authResponse.
 */
public class AuthResult {

    public boolean signupRequired;
    public AuthResponse authResponse;
}
