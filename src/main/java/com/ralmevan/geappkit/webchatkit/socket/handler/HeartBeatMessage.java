/*
 * Registered under HEARTBEAT, the type HeartbeatRequest also uses; every reply posts a fresh Event
 * and the parsed fields are ignored.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler;

import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

/**
 * The server's answer to a heartbeat; it carries nothing.
 */
public final class HeartBeatMessage extends ProtoHandler<ChatProto.Heartbeat> {
    public static final class Event {
    }

    public HeartBeatMessage() {
        super(ChatProto.PacketType.HEARTBEAT_VALUE, ChatProto.Heartbeat.parser());
    }

    @Override
    Object event(ChatProto.Heartbeat data) {
        return new Event();
    }
}
