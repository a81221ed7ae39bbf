/*
 * Result codes of a send; mValue is the server's number, so 0 succeeds while 1 and 2 name two
 * kinds of failure.
 */
package com.ralmevan.geappkit.webchatkit.socket.error;

/**
 * MessageResponse.result.
 */
public enum ChatMessageErrorCode {
    ChatMessageErrorCodeSucceed(0),
    // the recipient blocks the sender
    ChatMessageErrorCodeBlocked(1),
    // no such recipient, or not logged in
    ChatMessageErrorCodeFailed(2);

    public final int mValue;

    ChatMessageErrorCode(int value) {
        this.mValue = value;
    }
}
