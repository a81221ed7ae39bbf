/*
 * Outgoing delete request: set fields on builder, then send it; writeTo puts the DELETE_MESSAGE
 * header before the built message.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class DeleteMessageRequest extends ProtoRequest<ChatProto.DeleteMessageRequest.Builder> {
    public DeleteMessageRequest() {
        super(ChatProto.PacketType.DELETE_MESSAGE_VALUE, ChatProto.DeleteMessageRequest.newBuilder());
    }
}
