/*
 * Singleton that tracks the chat login state and reacts to login and logout replies delivered as
 * EventBus events. login stores the account and forces a fresh socket connection. reloginReceiver
 * later resets the flags and sends a LoginRequest with that stored account. A successful reply
 * sets loggedIn, starts SyncCenter's sync and broadcasts success. A failed reply records
 * loginErrorCode, drops the connection and broadcasts failure. MessageCenter reads loggedIn before
 * it sends anything.
 */
package com.ralmevan.geappkit.webchatkit.center;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.webchatkit.socket.ChatSocketManager;
import com.ralmevan.geappkit.webchatkit.socket.error.ChatLoginErrorCode;
import com.ralmevan.geappkit.webchatkit.socket.error.ChatLogoutErrorCode;
import com.ralmevan.geappkit.webchatkit.socket.handler.LoginMessage;
import com.ralmevan.geappkit.webchatkit.socket.handler.LogoutMessage;
import com.ralmevan.geappkit.webchatkit.socket.handler.packet.LoginRequest;
import com.ralmevan.geappkit.webchatkit.socket.handler.packet.LogoutResponse;

import org.greenrobot.eventbus.Subscribe;

public final class AuthCenter {
    /**
     * Created lazily under lock by getInstance; the private constructor keeps it the only
     * instance.
     */
    private static AuthCenter instance;
    private static final Object lock = new Object();

    /**
     * MessageCenter checks this before sending. Logout replies, reloginReceiver and
     * loggedOutReceiver clear it.
     */
    public boolean loggedIn;
    /**
     * Set only by a duplicated-logout reply and cleared only by reloginReceiver.
     */
    public boolean logoutDuplicated;
    public ChatLoginErrorCode loginErrorCode;

    /**
     * Kept so reloginReceiver can send the login again with the same account; it stays null until
     * login is called.
     */
    private String account;

    public static AuthCenter getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new AuthCenter();
            }
            return instance;
        }
    }

    private AuthCenter() {

    }

    /**
     * Only stores the account and reconnects; no login packet is sent here. An open connection is
     * closed first so that connect always starts a new one.
     */
    public final void login(String account) {
        this.account = account;
        if (ChatSocketManager.getInstance().connection.isOpen()) {
            ChatSocketManager.getInstance().connection.disconnect();
        }
        ChatSocketManager.getInstance().connect();
    }

    @Subscribe
    public final void onLoginMessageEvent(LoginMessage.Event loginMessageEvent) {
        // Compares the raw result with the success code's mValue; every other value takes the
        // failure branch.
        if (loginMessageEvent.response.data.getResult() == ChatLoginErrorCode.ChatLoginErrorCodeSucceed.mValue) {
            loggedIn = true;
            // Sync starts only after the server confirms the login.
            SyncCenter.getInstance().startSync();

            Intent intent = new Intent("kChatAuthenticateCenterDidLoginNotification");
            BroadcastRegistry.getInstance().sendBroadcast(intent);
        } else {
            // Any non-success result closes the connection; loginErrorCode tells the chat list why.
            loginErrorCode = ChatLoginErrorCode.fromValue(loginMessageEvent.response.data.getResult());
            ChatSocketManager.getInstance().connection.disconnect();

            Intent intent = new Intent("kChatAuthenticateCenterDidLoginFailedNotification");
            BroadcastRegistry.getInstance().sendBroadcast(intent);
        }
    }

    @Subscribe
    public final void onLogoutMessageEvent(LogoutMessage.Event logoutMessageEvent) {
        LogoutResponse logoutResponse = logoutMessageEvent.response;

        // Every logout reply clears loggedIn and drops the connection, whatever its result. Only
        // the duplicated result also sets the flag and broadcasts.
        loggedIn = false;
        ChatSocketManager.getInstance().connection.disconnect();
        if (logoutResponse.data.getResult() == ChatLogoutErrorCode.ChatLogoutErrorCodeDuplicated.mValue) {
            logoutDuplicated = true;

            Intent intent = new Intent("kChatAuthenticateCenterDidLogoutDuplicatedNotification");
            BroadcastRegistry.getInstance().sendBroadcast(intent);
        }
    }

    public BroadcastReceiver reloginReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // All three flags and SyncCenter.synced are reset before the login request goes out,
            // so the new session starts clean.
            loggedIn = false;
            logoutDuplicated = false;
            // loginErrorCode goes back to the success code rather than to null.
            loginErrorCode = ChatLoginErrorCode.ChatLoginErrorCodeSucceed;

            SyncCenter.getInstance().synced = false;

            LoginRequest request = new LoginRequest();
            request.builder.setAccount(account);
            ChatSocketManager.getInstance().send(request);
        }
    };

    /**
     * Only clears loggedIn; the socket and the other flags are left as they are.
     */
    public BroadcastReceiver loggedOutReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            loggedIn = false;
        }
    };
}
