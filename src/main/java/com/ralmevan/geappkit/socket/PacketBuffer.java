/*
 * Wraps an okio buffer with little-endian reads and writes. Reads consume from the front, writes
 * append at the end, and getSize counts unread bytes.
 */
package com.ralmevan.geappkit.socket;

public final class PacketBuffer {
    public okio.Buffer buffer = new okio.Buffer();

    public int getSize() {
        return (int)buffer.size();
    }

    public short readShort() {
        return buffer.readShortLe();
    }

    public int readInt() {
        return buffer.readIntLe();
    }

    public void writeShort(short src) {
        buffer.writeShortLe(src);
    }

    public void writeBytes(byte[] src) {
        buffer.write(src);
    }
}
