/*
 * Base for packet receivers, keyed by getId and given each matching frame through accept.
 */
package com.ralmevan.geappkit.socket;

public abstract class PacketHandler {
    public int getId() {
        return 0;
    }

    public boolean accept(PacketBuffer data) {
        return true;
    }
}
