/*
 * Holds a parsed sync reply as received, carried by SyncDataMessage.Event.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class SyncDataResponse {
    public final ChatProto.SyncDataResponse data;

    public SyncDataResponse(ChatProto.SyncDataResponse data) {
        this.data = data;
    }
}
