/*
 * Holds a parsed logout packet as received, carried by LogoutMessage.Event.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class LogoutResponse {
    public final ChatProto.LogoutResponse data;

    public LogoutResponse(ChatProto.LogoutResponse data) {
        this.data = data;
    }
}
