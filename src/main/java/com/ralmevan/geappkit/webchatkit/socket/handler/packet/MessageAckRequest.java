/*
 * Outgoing acknowledgement of messages, typed MESSAGE_ACK; fill builder before sending, since the
 * message is built at write time.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class MessageAckRequest extends ProtoRequest<ChatProto.MessageAckRequest.Builder> {
    public MessageAckRequest() {
        super(ChatProto.PacketType.MESSAGE_ACK_VALUE, ChatProto.MessageAckRequest.newBuilder());
    }
}
