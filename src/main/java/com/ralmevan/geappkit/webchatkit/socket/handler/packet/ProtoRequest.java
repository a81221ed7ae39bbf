/*
 * Base of the outgoing packets: a subclass gives its type and a fresh builder, callers set fields
 * on builder, and writeTo writes the header then the message.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler.packet;

import com.google.protobuf.MessageLite;
import com.ralmevan.geappkit.socket.PacketBuffer;
import com.ralmevan.geappkit.socket.PacketWriter;

/**
 * An outgoing packet: the header of its type, then the message that builder holds.
 */
public abstract class ProtoRequest<B extends MessageLite.Builder> extends PacketWriter {
    public final B builder;
    private final short type;

    ProtoRequest(int type, B builder) {
        this.type = (short) type;
        this.builder = builder;
    }

    @Override
    public short getType() {
        return type;
    }

    @Override
    public void writeTo(PacketBuffer dst) {
        super.writeTo(dst);
        // build() runs on every write, so the bytes reflect builder as it stands at that moment.
        dst.writeBytes(builder.build().toByteArray());
    }
}
