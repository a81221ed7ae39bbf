/*
 * Outgoing login request: fill builder, then send; the reply arrives as LoginMessage.Event.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class LoginRequest extends ProtoRequest<ChatProto.LoginRequest.Builder> {
    public LoginRequest() {
        super(ChatProto.PacketType.LOGIN_VALUE, ChatProto.LoginRequest.newBuilder());
    }
}
