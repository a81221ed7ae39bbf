/*
 * Outgoing acknowledgement of sync data, typed SYNC_DATA_ACK; fields go on builder before sending.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class SyncDataAckRequest extends ProtoRequest<ChatProto.SyncDataAckRequest.Builder> {
    public SyncDataAckRequest() {
        super(ChatProto.PacketType.SYNC_DATA_ACK_VALUE, ChatProto.SyncDataAckRequest.newBuilder());
    }
}
