/*
 * Holds a parsed delete result as received, for DeleteMessageMessage.Event; data is final.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class DeleteMessageResponse {
    public final ChatProto.DeleteMessageResponse data;

    public DeleteMessageResponse(ChatProto.DeleteMessageResponse data) {
        this.data = data;
    }
}
