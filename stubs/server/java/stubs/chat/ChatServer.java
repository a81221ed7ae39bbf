// Stand-in for the product's chat server, which cannot be had: a small working replacement that speaks the
// app's chat protocol (src/main/proto/chat.proto, one packet per binary WebSocket frame) over okhttp's
// MockWebServer WebSocket upgrade. Accounts and their tokens are the REST stand-in's; messages, deletions and
// acks live here in memory. stubs.rest.ChatArea mounts it at /chat/ on the REST stand-in.
package stubs.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.ralmevan.geappkit.webchatkit.socket.error.ChatDeleteMessageErrorCode;
import com.ralmevan.geappkit.webchatkit.socket.error.ChatLoginErrorCode;
import com.ralmevan.geappkit.webchatkit.socket.error.ChatLogoutErrorCode;
import com.ralmevan.geappkit.webchatkit.socket.error.ChatMessageErrorCode;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto.PacketType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import okio.ByteString;
import stubs.rest.RestServer;

public final class ChatServer {
    private final RestServer rest;
    private final List<ChatProto.Message> messages = new ArrayList<>();
    private final Map<Integer, Connection> online = new HashMap<>();
    /** user -> (the other user -> that conversation is deleted for user up to this message id) */
    private final Map<Integer, Map<Integer, Integer>> deletions = new HashMap<>();
    private final Set<Integer> delivered = new HashSet<>();

    public ChatServer(RestServer rest) {
        this.rest = rest;
    }

    /** The answer to the upgrade request of a new connection. */
    public MockResponse upgrade() {
        return new MockResponse().withWebSocketUpgrade(new Connection());
    }

    /** A packet as a frame: the 12-byte little-endian header, then the payload. */
    public static ByteString frame(int type, MessageLite payload) {
        byte[] body = payload.toByteArray();
        return new Buffer().writeIntLe(8 + body.length).writeShortLe(type).writeShortLe(0).writeShortLe(0)
                .writeShortLe(0).write(body).readByteString();
    }

    private JsonObject account(int id) {
        synchronized (rest) {
            for (JsonElement row : rest.table("accounts")) {
                if (row.getAsJsonObject().get("id").getAsInt() == id) return row.getAsJsonObject();
            }
            return null;
        }
    }

    private Integer accountOfToken(String token) {
        synchronized (rest) {
            JsonElement id = rest.state.getAsJsonObject("tokens").get(token);
            return id == null ? null : id.getAsInt();
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000) - 978307200;
    }

    private void delete(int user, ChatProto.DeleteMessage deletion) {
        deletions.computeIfAbsent(user, k -> new HashMap<>())
                .merge(deletion.getChatUserId(), deletion.getMessageId(), Math::max);
    }

    private final class Connection extends WebSocketListener {
        private WebSocket socket;
        private int userId;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Buffer in = new Buffer().write(bytes);
            // A frame shorter than the header or whose length field does not match is refused.
            if (bytes.size() < 12 || in.readIntLe() + 4 != bytes.size()) return;
            int type = in.readShortLe();
            try {
                in.skip(6);
                synchronized (ChatServer.this) {
                    handle(type, in.readByteArray());
                }
            } catch (IOException e) {
                // a payload that does not parse is dropped
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            synchronized (ChatServer.this) {
                online.remove(userId, this);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            onClosed(webSocket, 0, null);
        }

        private void send(int type, MessageLite payload) {
            socket.send(frame(type, payload));
        }

        private void handle(int type, byte[] payload) throws InvalidProtocolBufferException {
            switch (type) {
                case PacketType.LOGIN_VALUE:
                    login(ChatProto.LoginRequest.parseFrom(payload).getAccount());
                    break;
                case PacketType.HEARTBEAT_VALUE:
                    send(PacketType.HEARTBEAT_VALUE, ChatProto.Heartbeat.getDefaultInstance());
                    break;
                case PacketType.SEND_MESSAGE_VALUE:
                    sendMessage(ChatProto.SendMessageRequest.parseFrom(payload));
                    break;
                case PacketType.MESSAGE_ACK_VALUE:
                    delivered.add(ChatProto.MessageAckRequest.parseFrom(payload).getMessageId());
                    break;
                case PacketType.DELETE_MESSAGE_VALUE:
                    ChatProto.DeleteMessage deletion = ChatProto.DeleteMessageRequest.parseFrom(payload).getDeleteMessage();
                    if (userId != 0) delete(userId, deletion);
                    send(PacketType.DELETE_MESSAGE_VALUE, ChatProto.DeleteMessageResponse.newBuilder()
                            .setResult((userId != 0 ? ChatDeleteMessageErrorCode.ChatDeleteMessageErrorCodeSucceed
                                    : ChatDeleteMessageErrorCode.ChatDeleteMessageErrorCodeFailed).mValue)
                            .setDeleteMessage(deletion).build());
                    break;
                case PacketType.SYNC_DATA_VALUE:
                    if (userId != 0) sync(ChatProto.SyncDataRequest.parseFrom(payload));
                    break;
                case PacketType.SYNC_DATA_ACK_VALUE:
                    delivered.addAll(ChatProto.SyncDataAckRequest.parseFrom(payload).getMessageIdList());
                    break;
                default:
                    // an unknown type is ignored
            }
        }

        /** A second login of the same account logs the earlier connection out. */
        private void login(String token) {
            Integer id = accountOfToken(token);
            JsonObject account = id == null ? null : account(id);
            ChatLoginErrorCode result = ChatLoginErrorCode.ChatLoginErrorCodeSucceed;
            if (account == null) {
                result = ChatLoginErrorCode.ChatLoginErrorCodeFailed;
            } else if (account.has("profile") && !account.getAsJsonObject("profile").get("active").getAsBoolean()) {
                result = ChatLoginErrorCode.ChatLoginErrorCodeInactive;
            } else {
                userId = id;
                Connection earlier = online.put(id, this);
                if (earlier != null && earlier != this) {
                    earlier.userId = 0;
                    earlier.send(PacketType.LOGOUT_VALUE, ChatProto.LogoutResponse.newBuilder()
                            .setResult(ChatLogoutErrorCode.ChatLogoutErrorCodeDuplicated.mValue).build());
                }
            }
            send(PacketType.LOGIN_VALUE, ChatProto.LoginResponse.newBuilder().setResult(result.mValue).build());
        }

        /** The server numbers and dates the message, answers the sender and pushes it to the recipient. */
        private void sendMessage(ChatProto.SendMessageRequest request) {
            ChatProto.MessageResponse.Builder response = ChatProto.MessageResponse.newBuilder()
                    .setLocalMessageId(request.getLocalMessageId());
            if (userId == 0 || account(request.getToUserId()) == null) {
                send(PacketType.SEND_MESSAGE_VALUE,
                        response.setResult(ChatMessageErrorCode.ChatMessageErrorCodeFailed.mValue).build());
                return;
            }
            ChatProto.Message message = ChatProto.Message.newBuilder()
                    .setMessageId(messages.size() + 1)
                    .setFromUserId(userId)
                    .setToUserId(request.getToUserId())
                    .setType(request.getType())
                    .setText(request.getContent())
                    .setCreated(now())
                    .build();
            messages.add(message);
            send(PacketType.SEND_MESSAGE_VALUE, response.setResult(ChatMessageErrorCode.ChatMessageErrorCodeSucceed.mValue)
                    .setMessage(message).build());
            Connection recipient = online.get(message.getToUserId());
            if (recipient != null && recipient != this) {
                recipient.send(PacketType.MESSAGE_EVENT_VALUE, ChatProto.MessageEvent.newBuilder().setMessage(message).build());
            }
        }

        /** The client's deletions first, then its messages after last_message_id, up to limit, and all its deletions. */
        private void sync(ChatProto.SyncDataRequest request) {
            for (ChatProto.DeleteMessage deletion : request.getDeleteMessagesList()) {
                delete(userId, deletion);
            }
            Map<Integer, Integer> deleted = deletions.getOrDefault(userId, new HashMap<>());
            ChatProto.SyncDataResponse.Builder response = ChatProto.SyncDataResponse.newBuilder();
            for (ChatProto.Message message : messages) {
                if (response.getMessagesCount() >= request.getLimit()) break;
                int other = message.getFromUserId() == userId ? message.getToUserId() : message.getFromUserId();
                if ((message.getFromUserId() == userId || message.getToUserId() == userId)
                        && message.getMessageId() > request.getLastMessageId()
                        && message.getMessageId() > deleted.getOrDefault(other, 0)) {
                    response.addMessages(message);
                }
            }
            for (Map.Entry<Integer, Integer> deletion : deleted.entrySet()) {
                response.addDeleteMessages(ChatProto.DeleteMessage.newBuilder()
                        .setChatUserId(deletion.getKey()).setMessageId(deletion.getValue()));
            }
            send(PacketType.SYNC_DATA_VALUE, response.build());
        }
    }
}
