/*
 * Outgoing chat message typed SEND_MESSAGE; the server's reply shares that type and arrives as
 * MessageMessage.Event.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class SendMessageRequest extends ProtoRequest<ChatProto.SendMessageRequest.Builder> {
    public SendMessageRequest() {
        super(ChatProto.PacketType.SEND_MESSAGE_VALUE, ChatProto.SendMessageRequest.newBuilder());
    }
}
