/*
 * Maps the server's login result to a constant; fromValue scans every constant and falls back
 * instead of returning null.
 */
package com.ralmevan.geappkit.webchatkit.socket.error;

/**
 * LoginResponse.result.
 */
public enum ChatLoginErrorCode {
    ChatLoginErrorCodeSucceed(0),
    // unknown account token
    ChatLoginErrorCodeFailed(1),
    ChatLoginErrorCodeInactive(2),
    ChatLoginErrorCodeSystemError(3);

    public final int mValue;

    ChatLoginErrorCode(int value) {
        this.mValue = value;
    }

    /**
     * An unknown value counts as a system error.
     */
    public static ChatLoginErrorCode fromValue(int value) {
        // For example fromValue(2) gives Inactive and fromValue(9) gives SystemError.
        for (ChatLoginErrorCode code : values()) {
            if (code.mValue == value) {
                return code;
            }
        }
        return ChatLoginErrorCodeSystemError;
    }
}
