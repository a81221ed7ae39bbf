/*
 * Turns each LOGOUT packet into a LogoutMessage.Event: ProtoHandler parses the payload, event
 * wraps it in LogoutResponse, and EventBus delivers it to subscribers of this Event class.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler;

import com.ralmevan.geappkit.webchatkit.socket.handler.packet.LogoutResponse;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class LogoutMessage extends ProtoHandler<ChatProto.LogoutResponse> {
    public static final class Event {
        public final LogoutResponse response;

        /**
         * Package-private, so only this handler constructs it.
         */
        Event(LogoutResponse response) {
            this.response = response;
        }
    }

    public LogoutMessage() {
        super(ChatProto.PacketType.LOGOUT_VALUE, ChatProto.LogoutResponse.parser());
    }

    @Override
    Object event(ChatProto.LogoutResponse data) {
        return new Event(new LogoutResponse(data));
    }
}
