/*
 * Holds one OkHttp web socket and frames binary packets over it. send prefixes a PacketWriter's
 * bytes with their little-endian int length. Incoming frames are checked against that same length
 * and routed by type to a registered PacketHandler. Each connect creates and stores a new
 * SocketListener, and listener events update state and reach the Callback only when they come from
 * the stored one.
 */
package com.ralmevan.geappkit.socket;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.Buffer;
import okio.ByteString;

public final class WebSocketConnection {
    private OkHttpClient httpClient;

    private WebSocket webSocket;

    /**
     * The listener of the latest connect; events of a socket that was replaced are ignored.
     */
    private SocketListener listener;

    /**
     * One of the State constants; it stays 0 until the first connect.
     */
    int state;

    /**
     * A concurrent map, because onMessage reads it on OkHttp's callback thread while handlers may
     * be registered from another thread.
     */
    ConcurrentMap<Integer, PacketHandler> handlers = new ConcurrentHashMap<>();

    Callback callback;

    public WebSocketConnection(OkHttpClient httpClient, Callback callback) {
        // Derives a client with a 3-second read timeout and connection retry on, leaving the
        // passed-in client unchanged.
        OkHttpClient.Builder builder = httpClient.newBuilder().readTimeout(3L, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        this.httpClient = builder.build();
        this.callback = callback;
    }

    public void connect(String wsUrl) {
        Request request = new Request.Builder()
                .url(wsUrl)
                .build();
        this.state = State.CONNECTING;
        this.listener = new SocketListener();
        this.webSocket = httpClient.newWebSocket(request, listener);
    }

    public void disconnect() {
        // Needs a prior connect, as webSocket starts null. 1000 is the normal-closure code, and
        // state changes only when the listener later hears onClosing or onClosed.
        webSocket.close(1000, null);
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

    public boolean isStarted() {
        return hasSocket();
    }

    public boolean isConnected() {
        return isOpen();
    }

    public boolean isClosed() {
        return webSocket == null
                || state == State.CLOSING
                || state == State.CLOSED
                || state == State.FAILED;
    }

    public void registerHandler(PacketHandler handler) {
        // A handler with the same id replaces the earlier one.
        handlers.put(handler.getId(), handler);
    }

    public boolean send(PacketWriter writer) {
        // The writer's bytes are encoded first so their count is known. The base PacketWriter
        // gives 8 bytes, so the frame is a length of 8 plus those bytes, 12 in all.
        PacketBuffer packet = new PacketBuffer();
        writer.writeTo(packet);

        PacketBuffer buffer = new PacketBuffer();
        buffer.buffer.writeIntLe(packet.getSize());
        buffer.writeBytes(packet.buffer.readByteArray());

        ByteString data = buffer.buffer.readByteString();
        // OkHttp returns false when it does not enqueue the frame, for instance once the socket is
        // closing.
        return webSocket.send(data);
    }

    public interface Callback {
        void onOpen();

        void onFailure(String error);

        void onConnectionClosed(String reason);
    }

    final class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (listener != this) {
                return;
            }
            state = State.OPEN;
            callback.onOpen();
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (listener != this) {
                return;
            }
            // The handler receives the whole frame, length field included, so it can parse it with
            // PacketHeader.
            PacketBuffer buffer = new PacketBuffer();
            buffer.writeBytes(bytes.toByteArray());

            // if we don't have header, we won't be able to decode packet
            // so let's ignore it
            if (buffer.getSize() < 12) {
                return;
            }

            // copy the payload length (4 bytes) and the packet type (2 bytes)
            Buffer data = new Buffer();
            // copyTo leaves buffer unread, so the handler still starts at the frame's first byte.
            buffer.buffer.copyTo(data, 0, 4 + 2);
            byte[] rawData = data.readByteArray();
            // we need this in order to use multi byte number reading functions
            PacketBuffer headerBuffer = new PacketBuffer();
            // Frames whose length field plus 4 differs from the frame size are dropped: a 20-byte
            // frame must carry 16.
            headerBuffer.writeBytes(rawData);
            // the payload length doesn't count its own 4 bytes
            if (headerBuffer.readInt() + 4 == buffer.getSize()) {
                // this gets packet handler (packet type)
                short packetType = headerBuffer.readShort();
                // The short is sign-extended, so a type of 0x8000 or above looks up a negative id.
                // Frames with no registered handler are dropped.
                PacketHandler handler = handlers.get((int) packetType);
                if (handler != null) {
                    handler.accept(buffer);
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            if (listener != this) {
                return;
            }
            state = State.CLOSING;
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (listener != this) {
                return;
            }
            state = State.CLOSED;
            callback.onConnectionClosed(reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (listener != this) {
                return;
            }
            state = State.FAILED;
            // Stays null when OkHttp reports a failure without an HTTP response; otherwise it
            // names the response code.
            String errorDetail = null;
            if (response != null) {
                errorDetail = String.format(Locale.getDefault(),
                        "received bad response code from server %d", response.code());
            }
            callback.onFailure(errorDetail);
        }
    }

    /**
     * Constants for possible states of a web socket.
     */
    static final class State {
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
