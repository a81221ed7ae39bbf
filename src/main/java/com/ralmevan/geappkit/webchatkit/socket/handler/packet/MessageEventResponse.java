/*
 * Holds a parsed MessageEvent as received, carried by MessageEventMessage.Event.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class MessageEventResponse {
    public final ChatProto.MessageEvent data;

    public MessageEventResponse(ChatProto.MessageEvent data) {
        this.data = data;
    }
}
