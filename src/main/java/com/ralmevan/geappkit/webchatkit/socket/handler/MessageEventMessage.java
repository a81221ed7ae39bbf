/*
 * Turns each MESSAGE_EVENT packet into a MessageEventMessage.Event: ProtoHandler parses the
 * payload as MessageEvent, event wraps it in MessageEventResponse, and EventBus delivers it to
 * subscribers of this Event class.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler;

import com.ralmevan.geappkit.webchatkit.socket.handler.packet.MessageEventResponse;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class MessageEventMessage extends ProtoHandler<ChatProto.MessageEvent> {
    public static final class Event {
        public final MessageEventResponse response;

        /**
         * Package-private, so only this handler constructs it.
         */
        Event(MessageEventResponse response) {
            this.response = response;
        }
    }

    public MessageEventMessage() {
        super(ChatProto.PacketType.MESSAGE_EVENT_VALUE, ChatProto.MessageEvent.parser());
    }

    @Override
    Object event(ChatProto.MessageEvent data) {
        return new Event(new MessageEventResponse(data));
    }
}
