/*
 * Reads a packet header: a little-endian int length, then four shorts for type, request ID, status
 * and version. The length covers those 8 bytes plus the payload.
 */
package com.ralmevan.geappkit.socket;

public class PacketHeader {
    private int payloadLength = 0;
    private short type = 0;
    private short requestId = 0;
    private short status = 0;
    private short version = 0;

    public boolean parseHeader(PacketBuffer src) {
        if (src.getSize() < 12) {
            return false;
        }
        int length = src.readInt();
        // By this point the int is already consumed, so a false return here leaves the buffer four
        // bytes shorter.
        if (length < 8) {
            return false;
        }
        this.payloadLength = length - 8;
        this.type = src.readShort();
        this.requestId = src.readShort();
        this.status = src.readShort();
        this.version = src.readShort();
        return true;
    }
}
