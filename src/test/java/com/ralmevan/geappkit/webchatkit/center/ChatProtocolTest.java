/*
 * Drives the chat kit's socket, AuthCenter and SyncCenter against the chat endpoint that
 * RestServer serves under /chat/, signed in as user 1. setUp points the kit's singletons at a
 * fresh server and opens user 1's cache; tearDown waits for the socket to close and then closes
 * the database. Peer is a second raw client that logs in with a token, sends frames built by
 * ChatServer.frame, and counts replies to SEND_MESSAGE. The tests cover a frame with a bad length
 * field, a sync too large for one batch, and a second login with the same token.
 */
package com.ralmevan.geappkit.webchatkit.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.protobuf.MessageLite;
import com.ralmevan.geappkit.api.ApiCallback;
import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.socket.PacketBuffer;
import com.ralmevan.geappkit.socket.PacketHandler;
import com.ralmevan.geappkit.socket.WebSocketConnection;
import com.ralmevan.geappkit.webchatkit.cache.ChatCache;
import com.ralmevan.geappkit.webchatkit.database.ChatDatabase;
import com.ralmevan.geappkit.webchatkit.manager.ChatClient;
import com.ralmevan.geappkit.webchatkit.manager.ChatConfig;
import com.ralmevan.geappkit.webchatkit.model.User;
import com.ralmevan.geappkit.webchatkit.response.UserContent;
import com.ralmevan.geappkit.webchatkit.response.ListingContent;
import com.ralmevan.geappkit.webchatkit.socket.ChatSocketManager;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto.PacketType;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.chat.ChatServer;
import stubs.rest.RestServer;

/** The chat kit's socket and centers against the chat stand-in, logged in as alice (1) of the REST seed. */
@RunWith(RobolectricTestRunner.class)
public class ChatProtocolTest {
    private RestServer rest;
    private String chatUrl;

    /** Another client of the stand-in, speaking the frames by hand. */
    private final class Peer extends WebSocketListener {
        /**
         * Counts SEND_MESSAGE frames received; OkHttp calls onMessage on its own thread, hence the
         * atomic counter.
         */
        final AtomicInteger messageReplies = new AtomicInteger();
        /**
         * The field initialiser runs before the constructor body, so the socket exists when the
         * login is sent; OkHttp queues sends until the socket opens.
         */
        final WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder().url(chatUrl).build(), this);

        Peer(String token) {
            send(PacketType.LOGIN_VALUE, ChatProto.LoginRequest.newBuilder().setAccount(token).build());
        }

        void send(int type, MessageLite payload) {
            socket.send(ChatServer.frame(type, payload));
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Each frame starts with a four-byte length, so byte 4 is the packet type; only
            // SEND_MESSAGE replies are counted.
            if (bytes.getByte(4) == PacketType.SEND_MESSAGE_VALUE) messageReplies.incrementAndGet();
        }
    }

    @Before
    public void setUp() throws Exception {
        AppInfo.getInstance().application = RuntimeEnvironment.getApplication();
        AppInfo.getInstance().context = RuntimeEnvironment.getApplication();
        // No user lookups or parsing are needed here, so the stub's methods do nothing and return
        // null.
        ChatClient.getInstance().api = new ChatClient.ChatApi() {
            public OkHttpClient getHttpClient() { return new OkHttpClient(); }
            public void loadUser(int userId, ApiCallback<User> callback) {}
            public ListingContent parseListing(String json) { return null; }
            public UserContent parseUser(String json) { return null; }
        };
        // Reports user 1 with alice's token, matching the account the REST seed holds for that
        // token.
        ChatConfig.getInstance().provider = new ChatConfig.ConfigProvider() {
            public int getUserId() { return 1; }
            public String getUserName() { return "alice"; }
            public String getUserAvatar() { return null; }
            public String getAuthToken() { return "alice-token"; }
        };
        // Port 0 lets the server take any free port; the real URL is read back through url().
        rest = new RestServer().start(0);
        // The chat socket is served on the same server, reached with the ws scheme at /chat/.
        chatUrl = rest.url().replace("http:", "ws:") + "/chat/";
        ChatSocketManager.getInstance().url = chatUrl;
        // Opens the chat store for user 1; tearDown relies on the ChatDatabase it opens being
        // there to close.
        ChatCache.openForUser(1);
        AuthCenter.getInstance().loggedIn = false; // the kit's singletons outlive a test
        SyncCenter.getInstance().synced = false;
    }

    @After
    public void tearDown() throws Exception {
        // The connection is left closed before the server stops, so the next test's login does not
        // meet a socket from this one.
        WebSocketConnection connection = ChatSocketManager.getInstance().connection;
        if (connection.isOpen()) connection.disconnect();
        await(connection::isClosed);
        ChatDatabase.getInstance().db.close();
        rest.stop();
    }

    /**
     * Polls for up to 30 seconds, running the main looper between tries because the kit posts its
     * callbacks there; idle runs only tasks already due.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aFrameWhoseLengthDoesNotMatchIsRefused() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // A login reply built by ChatServer.frame supplies the real type byte and payload
                // that follow the length field.
                ByteString login = ChatServer.frame(PacketType.LOGIN_VALUE, ChatProto.LoginResponse.getDefaultInstance());
                // the length field counts one byte more than the frame has
                webSocket.send(new okio.Buffer().writeIntLe(9).write(login.substring(4)).readByteString());
                // A well-formed heartbeat follows the bad frame, so its delivery shows the
                // connection kept reading after the refusal.
                webSocket.send(ChatServer.frame(PacketType.HEARTBEAT_VALUE, ChatProto.Heartbeat.getDefaultInstance()));
            }
        }));
        // Slot 0 counts LOGIN frames handed to the handler and slot 1 counts HEARTBEAT frames.
        AtomicInteger[] accepted = {new AtomicInteger(), new AtomicInteger()};
        // The callback ignores connection events; this test looks only at what the packet handlers
        // receive.
        WebSocketConnection connection = new WebSocketConnection(new OkHttpClient(), new WebSocketConnection.Callback() {
            public void onOpen() {}
            public void onFailure(String error) {}
            public void onConnectionClosed(String reason) {}
        });
        for (int i = 0; i < 2; i++) {
            int type = i == 0 ? PacketType.LOGIN_VALUE : PacketType.HEARTBEAT_VALUE;
            AtomicInteger count = accepted[i];
            connection.registerHandler(new PacketHandler() {
                public int getId() { return type; }
                // Counts each delivery and always reports the packet as handled.
                public boolean accept(PacketBuffer data) { return count.incrementAndGet() > 0; }
            });
        }
        connection.connect(server.url("/").toString().replace("http:", "ws:"));
        await(() -> accepted[1].get() == 1); // the good frame, sent after the bad one
        // The login frame whose length did not match never reached its handler.
        assertEquals(0, accepted[0].get());
        server.shutdown();
    }

    @Test
    public void aSyncOf1000MessagesAsksAgain() throws Exception {
        // Bob sends 1001 messages to user 1 with local ids 1 to 1001, one more than a batch of
        // 1000.
        Peer bob = new Peer("bob-token");
        for (int i = 0; i < 1001; i++) {
            bob.send(PacketType.SEND_MESSAGE_VALUE, ChatProto.SendMessageRequest.newBuilder()
                    .setLocalMessageId(i + 1).setToUserId(1).setContent("hi " + i).build());
        }
        // Waiting for all 1001 replies means every message is stored on the server before alice
        // signs in to sync.
        await(() -> bob.messageReplies.get() == 1001);

        AuthCenter.getInstance().login("alice-token");
        await(() -> SyncCenter.getInstance().synced);
        // A last id of 1001 means the sync asked again after the first 1000 and fetched the last
        // message too.
        assertEquals(1001, ChatDatabase.getInstance().queryLastMessageId());
        // The conversation with user 2, who sent every message, also ends at 1001.
        assertEquals(1001, ChatDatabase.getInstance().getLastMessageId(2));
        bob.socket.close(1000, null);
    }

    @Test
    public void aSecondLoginElsewhereLogsThisOneOut() throws Exception {
        // The first login for alice's token succeeds and is not marked as duplicated.
        AuthCenter.getInstance().login("alice-token");
        await(() -> AuthCenter.getInstance().loggedIn);
        assertFalse(AuthCenter.getInstance().logoutDuplicated);

        // A second client logging in with the same token makes the server push this connection
        // out.
        Peer elsewhere = new Peer("alice-token");
        await(() -> AuthCenter.getInstance().logoutDuplicated);
        assertFalse(AuthCenter.getInstance().loggedIn);
        // Besides the flags flipping, the kit's own socket ends up closed.
        await(ChatSocketManager.getInstance().connection::isClosed);
        elsewhere.socket.close(1000, null);
    }
}
