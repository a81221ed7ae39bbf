/*
 * Writes the 8 header bytes that follow the length: the type from getType, then zero request ID,
 * status and version.
 */
package com.ralmevan.geappkit.socket;

public class PacketWriter {
    public void writeTo(PacketBuffer dst) {
        dst.writeShort(getType());
        // request ID
        dst.writeShort((short)0);
        // status
        dst.writeShort((short)0);
        // version
        dst.writeShort((short)0);
    }

    public short getType() {
        return 0;
    }
}
