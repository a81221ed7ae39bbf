/*
 * Turns each incoming DELETE_MESSAGE packet into a DeleteMessageMessage.Event: ProtoHandler parses
 * the payload as DeleteMessageResponse, event wraps it, and EventBus hands it to subscribers of
 * that Event class.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler;

import com.ralmevan.geappkit.webchatkit.socket.handler.packet.DeleteMessageResponse;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class DeleteMessageMessage extends ProtoHandler<ChatProto.DeleteMessageResponse> {
    public static final class Event {
        public final DeleteMessageResponse response;

        /**
         * Package-private, so only this handler makes these.
         */
        Event(DeleteMessageResponse response) {
            this.response = response;
        }
    }

    public DeleteMessageMessage() {
        super(ChatProto.PacketType.DELETE_MESSAGE_VALUE, ChatProto.DeleteMessageResponse.parser());
    }

    @Override
    Object event(ChatProto.DeleteMessageResponse data) {
        return new Event(new DeleteMessageResponse(data));
    }
}
