/*
 * Keeps one WebSocketConnection for the process and turns its three callbacks into broadcasts, so
 * the chat centers react to connection changes only through the receivers that registerCenters
 * wires. A connect records whether its failure should surface, starts the socket, then announces
 * the attempt; open, failure and close come back as Connected, ConnectFailed and ConnectClosed.
 * registerCenters has to run before the socket opens, or the first Connected broadcast reaches no
 * center and no login follows.
 */
package com.ralmevan.geappkit.webchatkit.socket;

import android.content.Intent;
import android.content.IntentFilter;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.socket.PacketWriter;
import com.ralmevan.geappkit.socket.WebSocketConnection;
import com.ralmevan.geappkit.webchatkit.center.AuthCenter;
import com.ralmevan.geappkit.webchatkit.center.HeartbeatCenter;
import com.ralmevan.geappkit.webchatkit.center.MessageCenter;
import com.ralmevan.geappkit.webchatkit.center.SyncCenter;
import com.ralmevan.geappkit.webchatkit.manager.ChatClient;
import com.ralmevan.geappkit.webchatkit.socket.handler.DeleteMessageMessage;
import com.ralmevan.geappkit.webchatkit.socket.handler.HeartBeatMessage;
import com.ralmevan.geappkit.webchatkit.socket.handler.LoginMessage;
import com.ralmevan.geappkit.webchatkit.socket.handler.LogoutMessage;
import com.ralmevan.geappkit.webchatkit.socket.handler.MessageEventMessage;
import com.ralmevan.geappkit.webchatkit.socket.handler.MessageMessage;
import com.ralmevan.geappkit.webchatkit.socket.handler.SyncDataMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * Owns the chat socket: connects to url, routes incoming packets to the handlers (which post them
 * to the centers on EventBus) and tells the app of each change by broadcast:
 * kChatClientConnecting, Connected, ConnectFailed and ConnectClosed Notification.
 * ChatClient.api must be set before the first getInstance().
 */
public final class ChatSocketManager implements WebSocketConnection.Callback {
    private static ChatSocketManager instance;
    private static final Object lock = new Object();

    /**
     * Builds the manager on the first call under lock, which also builds the connection and
     * registers the seven handlers, so every caller shares one socket.
     */
    public static ChatSocketManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ChatSocketManager();
            }
            return instance;
        }
    }

    /**
     * The chat server's address (ws:// or wss://), set by the host before the first connect.
     */
    public String url;

    /**
     * Final and one per manager, so the handlers registered in the constructor serve every connect
     * and reconnect.
     */
    public final WebSocketConnection connection;

    /**
     * Whether a failure of the current attempt asks the screen to show its error (the user asked
     * for this connect).
     */
    private boolean showErrorMessage;

    /**
     * Static and read and written only inside the static synchronized method, so concurrent
     * callers see it under the same class lock.
     */
    private static boolean centersRegistered;

    private ChatSocketManager() {
        connection = new WebSocketConnection(ChatClient.getInstance().getHttpClient(), this);
        connection.registerHandler(new LoginMessage());
        connection.registerHandler(new LogoutMessage());
        connection.registerHandler(new HeartBeatMessage());
        connection.registerHandler(new MessageMessage());
        connection.registerHandler(new MessageEventMessage());
        connection.registerHandler(new DeleteMessageMessage());
        connection.registerHandler(new SyncDataMessage());
    }

    /**
     * Joins the four centers to the socket: each on EventBus for its packets, and their receivers
     * on the broadcasts that drive them (a connection logs in, a login starts the heartbeat, a
     * failure reconnects, a close stops both). Once per process: later calls do nothing.
     */
    public static synchronized void registerCenters() {
        if (centersRegistered) {
            return;
        }
        centersRegistered = true;
        EventBus.getDefault().register(AuthCenter.getInstance());
        EventBus.getDefault().register(HeartbeatCenter.getInstance());
        EventBus.getDefault().register(MessageCenter.getInstance());
        EventBus.getDefault().register(SyncCenter.getInstance());

        // The chain runs: Connected reaches AuthCenter.reloginReceiver; the DidLogin broadcast
        // reaches HeartbeatCenter.startReceiver; ConnectFailed reaches both loggedOutReceiver and
        // reconnectReceiver; ConnectClosed reaches both loggedOutReceiver and stopReceiver.
        BroadcastRegistry registry = BroadcastRegistry.getInstance();
        registry.registerReceiver(AuthCenter.getInstance().reloginReceiver,
                new IntentFilter("kChatClientConnectedNotification"));
        IntentFilter ended = new IntentFilter("kChatClientConnectClosedNotification");
        ended.addAction("kChatClientConnectFailedNotification");
        registry.registerReceiver(AuthCenter.getInstance().loggedOutReceiver, ended);
        registry.registerReceiver(HeartbeatCenter.getInstance().startReceiver,
                new IntentFilter("kChatAuthenticateCenterDidLoginNotification"));
        registry.registerReceiver(HeartbeatCenter.getInstance().stopReceiver,
                new IntentFilter("kChatClientConnectClosedNotification"));
        registry.registerReceiver(HeartbeatCenter.getInstance().reconnectReceiver,
                new IntentFilter("kChatClientConnectFailedNotification"));
    }

    public void connect() {
        connect(false);
    }

    public void connect(boolean showErrorMessage) {
        // The flag is stored before the socket starts, so onFailure for this attempt reads it;
        // connect() passes false, so only callers that ask for it get a visible error. Connecting
        // is broadcast after connection.connect returns.
        this.showErrorMessage = showErrorMessage;
        connection.connect(url);
        BroadcastRegistry.getInstance().sendBroadcast(new Intent("kChatClientConnectingNotification"));
    }

    public void reconnect(boolean showErrorMessage) {
        // Only an open socket is closed first; one that is not open goes straight to a new
        // attempt.
        if (connection.isOpen()) {
            connection.disconnect();
        }
        connect(showErrorMessage);
    }

    /**
     * False when the socket is not open or does not take the packet.
     */
    public boolean send(PacketWriter packet) {
        // isOpen is checked first, so a closed socket is never handed the packet.
        return connection.isOpen() && connection.send(packet);
    }

    public boolean isLoggedIn() {
        // Login state is held by AuthCenter, not by this manager.
        return AuthCenter.getInstance().loggedIn;
    }

    @Override
    public void onOpen() {
        // Once the centers are registered, this broadcast makes AuthCenter log in on the new
        // socket.
        BroadcastRegistry.getInstance().sendBroadcast(new Intent("kChatClientConnectedNotification"));
    }

    /**
     * The "reason" extra makes HeartbeatCenter reconnect.
     */
    @Override
    public void onFailure(String error) {
        Intent intent = new Intent("kChatClientConnectFailedNotification");
        // Reads the flag from the latest connect call.
        intent.putExtra("showErrorMessage", showErrorMessage);
        intent.putExtra("error", error);
        // reason is always present: onFailure(null) sends error as null and reason as connect
        // failed.
        intent.putExtra("reason", error != null ? error : "connect failed");
        BroadcastRegistry.getInstance().sendBroadcast(intent);
    }

    @Override
    public void onConnectionClosed(String reason) {
        // The reason is not passed on; receivers get only the action.
        BroadcastRegistry.getInstance().sendBroadcast(new Intent("kChatClientConnectClosedNotification"));
    }
}
