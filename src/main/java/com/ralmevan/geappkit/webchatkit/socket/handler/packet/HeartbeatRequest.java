/*
 * Outgoing heartbeat typed HEARTBEAT; the server answers with the same type, which
 * HeartBeatMessage handles.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class HeartbeatRequest extends ProtoRequest<ChatProto.Heartbeat.Builder> {
    public HeartbeatRequest() {
        super(ChatProto.PacketType.HEARTBEAT_VALUE, ChatProto.Heartbeat.newBuilder());
    }
}
