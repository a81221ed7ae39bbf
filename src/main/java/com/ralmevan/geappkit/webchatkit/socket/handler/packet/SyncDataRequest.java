/*
 * Outgoing sync request; its reply shares SYNC_DATA and arrives as SyncDataMessage.Event.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class SyncDataRequest extends ProtoRequest<ChatProto.SyncDataRequest.Builder> {
    public SyncDataRequest() {
        super(ChatProto.PacketType.SYNC_DATA_VALUE, ChatProto.SyncDataRequest.newBuilder());
    }
}
