/*
 * Base of the incoming handlers: a subclass passes its packet type and protobuf parser and writes
 * only event, which wraps the parsed message. accept returns false both for a bad header and for a
 * payload that does not parse, and true once the event is posted.
 */
package com.ralmevan.geappkit.webchatkit.socket.handler;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.ralmevan.geappkit.socket.PacketBuffer;
import com.ralmevan.geappkit.socket.PacketHandler;
import com.ralmevan.geappkit.socket.PacketHeader;

import org.greenrobot.eventbus.EventBus;

/**
 * An incoming packet type: parses the header and the payload, then posts the handler's Event on
 * EventBus, on the socket's thread. A payload that does not parse is dropped.
 */
abstract class ProtoHandler<M extends MessageLite> extends PacketHandler {
    private final int type;
    private final Parser<M> parser;

    ProtoHandler(int type, Parser<M> parser) {
        this.type = type;
        this.parser = parser;
    }

    @Override
    public int getId() {
        return type;
    }

    @Override
    public boolean accept(PacketBuffer data) {
        // The header is parsed and then dropped; the bytes the buffer yields next are read as the
        // message.
        if (!new PacketHeader().parseHeader(data)) {
            return false;
        }
        try {
            EventBus.getDefault().post(event(parser.parseFrom(data.buffer.readByteArray())));
            return true;
        } catch (InvalidProtocolBufferException e) {
            return false;
        }
    }

    abstract Object event(M data);
}
