/*
 * Fetches the messages missed while offline, in batches of up to 1000 after the newest stored
 * message id. The same request reports the messages deleted locally. Each reply applies the
 * server's deletions, passes each message to ChatCache and acks the ones it accepted. A full batch
 * triggers the next request, and a short one sets synced. AuthCenter starts the first round after
 * login and clears synced on relogin.
 */
package com.ralmevan.geappkit.webchatkit.center;

import android.content.Intent;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.webchatkit.cache.ChatCache;
import com.ralmevan.geappkit.webchatkit.database.ChatDatabase;
import com.ralmevan.geappkit.webchatkit.socket.ChatSocketManager;
import com.ralmevan.geappkit.webchatkit.socket.handler.SyncDataMessage;
import com.ralmevan.geappkit.webchatkit.socket.handler.packet.SyncDataAckRequest;
import com.ralmevan.geappkit.webchatkit.socket.handler.packet.SyncDataRequest;
import com.ralmevan.geappkit.webchatkit.socket.handler.packet.SyncDataResponse;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public final class SyncCenter {
    private static SyncCenter instance;
    private static final Object lock = new Object();

    /**
     * Package-private so AuthCenter can reset it. It becomes true once a reply holds fewer than
     * 1000 messages.
     */
    boolean synced;

    public static SyncCenter getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new SyncCenter();
            }
            return instance;
        }
    }

    private SyncCenter() {

    }

    public static void startSync() {
        SyncDataRequest syncDataRequest = new SyncDataRequest();
        // The server is asked for messages after this id, with at most 1000 in one reply.
        syncDataRequest.builder.setLastMessageId(ChatDatabase.getInstance().queryLastMessageId());
        syncDataRequest.builder.setLimit(1000);

        // Every deletion stored in the database goes into the request, with nothing filtered out.
        List<ChatProto.DeleteMessage> deleteMessages = ChatDatabase.getInstance().queryDeletedMessages();
        for (ChatProto.DeleteMessage deleteMessage : deleteMessages) {
            syncDataRequest.builder.addDeleteMessages(deleteMessage);
        }

        ChatSocketManager.getInstance().send(syncDataRequest);
    }

    @Subscribe
    public final void onSyncDataMessageEvent(SyncDataMessage.Event syncDataMessageEvent) {
        SyncDataResponse syncDataResponse = syncDataMessageEvent.response;

        List<ChatProto.DeleteMessage> deleteMessages = syncDataResponse.data.getDeleteMessagesList();
        if (deleteMessages.size() > 0) {
            for (ChatProto.DeleteMessage deleteMessage : deleteMessages) {
                ChatDatabase.getInstance().deleteMessage(deleteMessage.getChatUserId(), deleteMessage.getMessageId());
            }
        }

        List<ChatProto.Message> messages = syncDataResponse.data.getMessagesList();
        if (messages.size() > 0) {
            // The ack lists only the messages that handleIncomingMessage accepted, and it is sent
            // even when that list ends up empty.
            SyncDataAckRequest syncDataAckRequest = new SyncDataAckRequest();
            for (ChatProto.Message message : messages) {
                if (ChatCache.getInstance().handleIncomingMessage(message, 0)) {
                    syncDataAckRequest.builder.addMessageId(message.getMessageId());
                }
            }
            ChatSocketManager.getInstance().send(syncDataAckRequest);

            // A full batch means more messages may be waiting on the server.
            if (messages.size() >= 1000) {
                startSync();
            }
        }

        // Example: a reply with 1000 messages acks them, requests the next batch and leaves synced
        // false. A later reply with 250 messages sets it to true.
        if (messages.size() < 1000) {
            synced = true;
        }

        // Sent after every reply, including full batches, so a sync that spans several batches
        // broadcasts several times.
        Intent intent = new Intent("kSyncCenterDidSyncedNotification");
        BroadcastRegistry.getInstance().sendBroadcast(intent);
    }
}
