/*
 * Result codes of a delete request; mValue is the server's number, 0 meaning success.
 */
package com.ralmevan.geappkit.webchatkit.socket.error;

/**
 * DeleteMessageResponse.result.
 */
public enum ChatDeleteMessageErrorCode {
    ChatDeleteMessageErrorCodeSucceed(0),
    ChatDeleteMessageErrorCodeFailed(1);

    public final int mValue;

    ChatDeleteMessageErrorCode(int value) {
        this.mValue = value;
    }
}
