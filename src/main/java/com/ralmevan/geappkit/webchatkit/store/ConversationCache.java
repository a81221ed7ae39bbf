/*
 * Holds the in-memory list of conversations in a synchronized list. findItem and updateItem walk a
 * copy from getItems, so they do not hold the list's lock while looping. updateItem changes the
 * shared Conversation objects in place and then broadcasts that the cache changed.
 */
package com.ralmevan.geappkit.webchatkit.store;

import android.content.Intent;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.webchatkit.model.Conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ConversationCache {
    private static ConversationCache instance;
    private static final Object lock = new Object();

    /**
     * synchronizedList makes single calls such as add or remove thread-safe. Iterating items
     * directly still needs a manual synchronized block, which is why the methods here loop over
     * getItems.
     */
    public List<Conversation> items = Collections.synchronizedList(new ArrayList<>());

    public static ConversationCache getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new ConversationCache();
            }
            return instance;
        }
    }

    private ConversationCache() {

    }

    public final List<Conversation> getItems() {
        // Only the list is copied; it holds the same Conversation objects, so changes to an
        // element show up in items too.
        List<Conversation> newItems = new ArrayList<>();
        newItems.addAll(items);
        return newItems;
    }

    /**
     * Matches on chatId and copies lastMessage, unreadCount and lastMessageTime into the first match. The broadcast is
     * sent even when nothing matched.
     */
    public final void updateItem(Conversation item) {
        for (Conversation ref : getItems()) {
            if (ref.chatId == item.chatId) {
                ref.lastMessage = item.lastMessage;
                ref.unreadCount = item.unreadCount;
                ref.lastMessageTime = item.lastMessageTime;
                break;
            }
        }

        Intent intent = new Intent("kChatCacheChangedNotification");
        BroadcastRegistry.getInstance().sendBroadcast(intent);
    }

    /**
     * Matches userId against chatUserId and returns null when no entry has it.
     */
    public final Conversation findItem(int userId) {
        // When several entries share a chatUserId, the first one in list order is returned.
        for (Conversation item : getItems()) {
            if (item.chatUserId == userId) {
                return item;
            }
        }
        return null;
    }
}
