/*
 * Holds a parsed reply to a send, carried by MessageMessage.Event.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class MessageResponse {
    public final ChatProto.MessageResponse data;

    public MessageResponse(ChatProto.MessageResponse data) {
        this.data = data;
    }
}
