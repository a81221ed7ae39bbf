/*
 * Turns each SYNC_DATA packet into a SyncDataMessage.Event: ProtoHandler parses the payload, event
 * wraps it in SyncDataResponse, and EventBus delivers it to subscribers of this Event class.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler;

import com.ralmevan.geappkit.webchatkit.socket.handler.packet.SyncDataResponse;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

public final class SyncDataMessage extends ProtoHandler<ChatProto.SyncDataResponse> {
    public static final class Event {
        public final SyncDataResponse response;

        /**
         * Package-private, so only this handler constructs it.
         */
        Event(SyncDataResponse response) {
            this.response = response;
        }
    }

    public SyncDataMessage() {
        super(ChatProto.PacketType.SYNC_DATA_VALUE, ChatProto.SyncDataResponse.parser());
    }

    @Override
    Object event(ChatProto.SyncDataResponse data) {
        return new Event(new SyncDataResponse(data));
    }
}
