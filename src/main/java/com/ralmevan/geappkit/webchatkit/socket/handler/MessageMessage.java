/*
 * Registered under SEND_MESSAGE, the type SendMessageRequest uses, so a packet of that type coming
 * back is parsed as MessageResponse, wrapped and posted as MessageMessage.Event on EventBus.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler;

import com.ralmevan.geappkit.webchatkit.socket.handler.packet.MessageResponse;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class MessageMessage extends ProtoHandler<ChatProto.MessageResponse> {
    public static final class Event {
        public final MessageResponse response;

        /**
         * Package-private, so only this handler constructs it.
         */
        Event(MessageResponse response) {
            this.response = response;
        }
    }

    public MessageMessage() {
        super(ChatProto.PacketType.SEND_MESSAGE_VALUE, ChatProto.MessageResponse.parser());
    }

    @Override
    Object event(ChatProto.MessageResponse data) {
        return new Event(new MessageResponse(data));
    }
}
