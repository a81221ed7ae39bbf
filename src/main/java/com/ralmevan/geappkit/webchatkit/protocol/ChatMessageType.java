/*
 * Each constant's mValue is its wire number, 0 through 5 in declaration order; send mValue rather
 * than ordinal(), which matches only while that order stays.
 */
package com.ralmevan.geappkit.webchatkit.protocol;

/**
 * The type of a chat message (Message.type on the wire); the value fits in a byte.
 */
public enum ChatMessageType {
    ChatMessageTypeText(0),
    ChatMessageTypeImage(1),
    ChatMessageTypeListing(2),
    ChatMessageTypeUser(3),
    ChatMessageTypeListingOffer(4),
    ChatMessageTypeListingViewing(5);

    public final int mValue;

    ChatMessageType(int value) {
        this.mValue = value;
    }
}
