/*
 * Turns each LOGIN packet into a LoginMessage.Event: ProtoHandler parses the payload, event wraps
 * it in LoginResponse, and EventBus delivers it to subscribers of this Event class.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler;

import com.ralmevan.geappkit.webchatkit.socket.handler.packet.LoginResponse;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class LoginMessage extends ProtoHandler<ChatProto.LoginResponse> {
    public static final class Event {
        public final LoginResponse response;

        /**
         * Package-private, so only this handler constructs it.
         */
        Event(LoginResponse response) {
            this.response = response;
        }
    }

    public LoginMessage() {
        super(ChatProto.PacketType.LOGIN_VALUE, ChatProto.LoginResponse.parser());
    }

    @Override
    Object event(ChatProto.LoginResponse data) {
        return new Event(new LoginResponse(data));
    }
}
