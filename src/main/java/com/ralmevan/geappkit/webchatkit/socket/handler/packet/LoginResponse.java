/*
 * Holds a parsed login reply as received, carried by LoginMessage.Event.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class LoginResponse {
    public final ChatProto.LoginResponse data;

    public LoginResponse(ChatProto.LoginResponse data) {
        this.data = data;
    }
}
