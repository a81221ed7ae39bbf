/*
 * Result codes of a logout packet; mValue is the number the server sends, 0 for success.
 */
package com.ralmevan.geappkit.webchatkit.socket.error;

/**
 * LogoutResponse.result.
 */
public enum ChatLogoutErrorCode {
    ChatLogoutErrorCodeSucceed(0),
    // the same account logged in on another connection
    ChatLogoutErrorCodeDuplicated(1);

    public final int mValue;

    ChatLogoutErrorCode(int value) {
        this.mValue = value;
    }
}
