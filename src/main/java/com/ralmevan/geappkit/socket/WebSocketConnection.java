package com.ralmevan.geappkit.socket;

import b.f;
import b.u;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import okhttp3.ab;
import okhttp3.af;
import okhttp3.ag;
import okhttp3.internal.h.a_2$2;
import okhttp3.o;
import okhttp3.w;
import okhttp3.x;
import okhttp3.z;

public final class WebSocketConnection {
    private w httpClient;

    private af webSocket;

    /**
     * 0 before connect, which matches no State constant. The is* methods guard this by checking
     * webSocket for null.
     */
    int state;

    /**
     * Allows registration while packets are being dispatched.
     */
    ConcurrentMap<Integer, PacketHandler> handlers = new ConcurrentHashMap<>();

    Callback callback;

    public WebSocketConnection(w httpClient, Callback callback) {
        w.a_2 builder = httpClient.b().a(3L, TimeUnit.SECONDS);
        builder.w_2 = true;
        this.httpClient = builder.a();
        this.callback = callback;
    }

    public void connect(String wsUrl) {
        z request = new z.a_2()
                .a(wsUrl)
                .a();
        w client = this.httpClient;
        okhttp3.internal.h.a_2 realWebSocket = new okhttp3.internal.h.a_2(
                request, new SocketListener(), new Random(), client.D);

        // client used for the upgrade call, restricted to the web socket protocols
        w.a_2 builder = client.b();
        o eventListener = o.a;
        Objects.requireNonNull(eventListener, "eventListener == null");
        builder.g_3 = o.a(eventListener);
        List protocols = new ArrayList<>(okhttp3.internal.h.a_2.a);
        // The protocol list must hold h2_prior_knowledge alone, or include http/1.1, and must not
        // include http/1.0 or null. Otherwise it throws IllegalArgumentException.
        if (!protocols.contains(x.H2_PRIOR_KNOWLEDGE) && !protocols.contains(x.HTTP_1_1)) {
            throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: "
                    .concat(String.valueOf(protocols)));
        }
        if (protocols.contains(x.H2_PRIOR_KNOWLEDGE) && protocols.size() > 1) {
            throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: "
                    .concat(String.valueOf(protocols)));
        }
        if (protocols.contains(x.HTTP_1_0)) {
            throw new IllegalArgumentException("protocols must not contain http/1.0: ".concat(String.valueOf(protocols)));
        }
        if (protocols.contains(null)) {
            throw new IllegalArgumentException("protocols must not contain null");
        }
        protocols.remove(x.SPDY_3);
        builder.c = Collections.unmodifiableList(protocols);
        w upgradeClient = builder.a();

        // WebSocket handshake headers added to the base request.
        z upgradeRequest = realWebSocket.b_4.a()
                .a("Upgrade", "websocket")
                .a("Connection", "Upgrade")
                .a("Sec-WebSocket-Key", realWebSocket.e)
                .a("Sec-WebSocket-Version", "13")
                .a();
        realWebSocket.f_3 = okhttp3.internal.a_2.a.a(upgradeClient, upgradeRequest);
        realWebSocket.f_3.c().d();
        realWebSocket.f_3.a(new a_2$2(realWebSocket, upgradeRequest));
        this.webSocket = realWebSocket;
        this.state = State.CONNECTING;
    }

    /**
     * Requires connect() first; before that, webSocket is null.
     */
    public void disconnect() {
        webSocket.a();
    }

    public boolean hasSocket() {
        return webSocket != null;
    }

    public boolean isConnecting() {
        return webSocket != null && state == State.CONNECTING;
    }

    public boolean isOpen() {
        return webSocket != null && state == State.OPEN;
    }

    /**
     * True before connect, so a fresh instance counts as closed.
     */
    public boolean isClosed() {
        return webSocket == null
                || state == State.CLOSING
                || state == State.CLOSED
                || state == State.FAILED;
    }

    /**
     * One handler per id; registering the same id again replaces the earlier handler.
     */
    public void registerHandler(PacketHandler handler) {
        handlers.put(handler.getId(), handler);
    }

    /**
     * Frame: a 4-byte length, then the body. The length counts the body only, so the default
     * PacketWriter gives length 8 and 12 bytes in total. Requires connect() first.
     */
    public boolean send(PacketWriter writer) {
        PacketBuffer packet = new PacketBuffer();
        writer.writeTo(packet);

        PacketBuffer buffer = new PacketBuffer();
        // The length goes in before the body, matching the receiving check that the length plus 4
        // equals the packet size.
        buffer.buffer.d(u.a(packet.getSize()));
        buffer.writeBytes(packet.buffer.r());

        f data = buffer.buffer.o();
        return webSocket.a(data);
    }

    public interface Callback {
        void onOpen();

        void onFailure(String error);

        void onResponseError(String errorDetail);
    }

    final class SocketListener extends ag {
        @Override
        public void a() {
            // State is set before the callback, so onOpen already sees isOpen() true.
            state = State.OPEN;
            callback.onOpen();
        }

        @Override
        public void a(f bytes) {
            PacketBuffer buffer = new PacketBuffer();
            buffer.writeBytes(bytes.i());

            // if we don't have header, we won't be able to decode packet
            // so let's ignore it
            if (buffer.getSize() < 12) {
                return;
            }

            // copy the payload length (4 bytes) and the packet type (2 bytes)
            b.c data = new b.c();
            buffer.buffer.a(data, 0, 4 + 2);
            byte[] rawData = data.r();
            // we need this in order to use multi byte number reading functions
            PacketBuffer buffer2 = new PacketBuffer();
            buffer2.writeBytes(rawData);
            // the payload length doesn't count its own 4 bytes
            if (buffer2.readInt() + 4 == buffer.getSize()) {
                // this gets packet handler (packet type)
                short packetType = buffer2.readShort();
                // The short is sign-extended: types above 32767 become negative keys. Unregistered
                // types are ignored.
                PacketHandler handler = handlers.get((int) packetType);
                if (handler != null) {
                    // The handler gets the whole packet, header included, and its return value is
                    // ignored.
                    handler.accept(buffer);
                }
            }
        }

        @Override
        public void b() {
            // Only the state changes; the callback is not told.
            state = State.CLOSING;
        }

        @Override
        public void a(String error) {
            state = State.CLOSED;
            callback.onResponseError(error);
        }

        @Override
        public void a(ab response) {
            // A null response gives onFailure(null).
            state = State.FAILED;
            String errorDetail = null;
            if (response != null) {
                errorDetail = String.format(Locale.getDefault(),
                        "received bad response code from server %d", response.c);
            }
            callback.onFailure(errorDetail);
        }
    }

    /**
     * Constants for possible states of a web socket.
     */
    static final class State {
        /**
         * The numbers do not follow the lifecycle order (FAILED comes before CLOSING), so compare
         * states with == only, never by range.
         */
        protected State() {}

        public static final int CONNECTING   = 1;
        public static final int OPEN         = 2;
        public static final int FAILED       = 3;
        public static final int CLOSING      = 4;
        public static final int CLOSED       = 5;

        private static final int[] STATE_VALUES = {
                CONNECTING,
                OPEN,
                FAILED,
                CLOSING,
                CLOSED
        };
    }
}
