package com.ralmevan.geappkit.webchatkit.store;

import android.content.Intent;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.webchatkit.model.MediaInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide singleton of conversation entries. A change is announced with the
 * "kChatCacheChangedNotification" broadcast.
 */
public final class ConversationCache {
    private static ConversationCache instance;
    private static final Object lock = new Object();

    public List<MediaInfo> items = Collections.synchronizedList(new ArrayList<>());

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

    public final List<MediaInfo> getItems() {
        // addAll copies a synchronized list while holding that list's lock. Callers can therefore
        // iterate the returned copy while other threads change items.
        List<MediaInfo> newItems = new ArrayList<>();
        newItems.addAll(items);
        return newItems;
    }

    /**
     * Matches on width and copies path, size and duration into the first match. The broadcast is
     * sent even when nothing matched.
     */
    public final void updateItem(MediaInfo item) {
        for (MediaInfo ref : getItems()) {
            if (ref.width == item.width) {
                ref.path = item.path;
                ref.size = item.size;
                ref.duration = item.duration;
                break;
            }
        }

        Intent intent = new Intent("kChatCacheChangedNotification");
        BroadcastRegistry.getInstance().sendBroadcast(intent);
    }

    /**
     * Matches userId against height and returns null when no entry has it.
     */
    public final MediaInfo findItem(int userId) {
        for (MediaInfo item : getItems()) {
            if (item.height == userId) {
                return item;
            }
        }
        return null;
    }
}
