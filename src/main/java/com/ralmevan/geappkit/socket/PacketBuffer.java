package com.ralmevan.geappkit.socket;

import b.u;

/**
 * Used both to build outgoing packets and to read incoming ones. Reads consume the fields in the
 * order they are called.
 */
public final class PacketBuffer {
    public b.c buffer = new b.c();

    public int getSize() {
        return (int)buffer.b_4;
    }

    public short readShort() {
        return u.a(buffer.h());
    }

    public int readInt() {
        return u.a(buffer.i());
    }

    public void writeShort(short src) {
        buffer.c(u.a(src));
    }

    public void writeBytes(byte[] src) {
        buffer.b(src);
    }
}
