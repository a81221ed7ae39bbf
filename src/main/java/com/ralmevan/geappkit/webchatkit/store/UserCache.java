/*
 * Caches users by id in a ConcurrentHashMap and fills misses from ChatDatabase. getUser also asks
 * ChatClient to reload users whose data has gone stale. refreshUser replaces the cached entry from
 * the database and pushes a changed avatar into the open conversation's messages. It then
 * broadcasts the user id.
 */
package com.ralmevan.geappkit.webchatkit.store;

import android.content.Intent;
import android.text.TextUtils;

import com.ralmevan.geappkit.appkit.broadcast.BroadcastRegistry;
import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.webchatkit.database.ChatDatabase;
import com.ralmevan.geappkit.webchatkit.manager.ChatClient;
import com.ralmevan.geappkit.webchatkit.model.ChatMessage;
import com.ralmevan.geappkit.webchatkit.model.User;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class UserCache {
    private static UserCache instance;
    private static final Object lock = new Object();

    public ConcurrentMap<Integer, User> users;

    public static UserCache getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new UserCache();
            }
            return instance;
        }
    }

    private UserCache() {
        users = new ConcurrentHashMap<>();
    }

    public final User getUser(int userId) {
        // A cached entry is returned as it is. The staleness check runs only when an entry is
        // first loaded from the database.
        User reference = users.get(userId);
        if (reference == null) {
            reference = ChatDatabase.getInstance().getUser(userId);
            if (reference != null) {
                users.put(userId, reference);

                // Reload users without an avatar after a day, others after 30 days.
                User user = reference;
                // Example: a user with no avatar, updated at 1000, is reloaded when the current
                // time is past 87400. A user with an avatar waits until past 2593000. The reload
                // is only requested here; the entry from the database is returned now.
                int updated = DateUtil.toTimestamp(user.updated);
                if (user.avatar == null) {
                    if (DateUtil.currentTimestamp() - updated > 86400) {
                        ChatClient.getInstance().loadUser(userId);
                    }
                } else if (DateUtil.currentTimestamp() - updated > 2592000) {
                    ChatClient.getInstance().loadUser(userId);
                }
            }
        }

        return reference;
    }

    /**
     * The old entry is removed before the database read. If the database has no such user, the
     * cache ends up without one, and the broadcast is still sent.
     */
    public final void refreshUser(int userId) {
        User oldUser = users.get(userId);

        if (oldUser != null) {
            users.remove(userId);
        }

        User newUser = ChatDatabase.getInstance().getUser(userId);
        if (newUser != null) {
            // synced is set only on entries loaded here, never on those that getUser loads.
            newUser.synced = true;
            users.put(userId, newUser);

            // Avatar propagation runs only for a non-empty avatar that is new or differs from the
            // cached one.
            if (!TextUtils.isEmpty(newUser.avatar) && (oldUser == null || !newUser.avatar.equals(oldUser.avatar))) {
                MessageCache messageCache = MessageCache.getInstance();

                String avatar = newUser.avatar;
                int id = userId;

                // Only messages in the conversation open with this user and sent by this user are
                // touched. Each one gets its own onMessageStatusChanged call.
                if (messageCache.currentUserId == id) {
                    for (ChatMessage message : messageCache.getMessages()) {
                        if (message.payload.getFromUserId() == id) {
                            message.user.avatar = avatar;
                            if (messageCache.listener != null) {
                                messageCache.listener.onMessageStatusChanged(message);
                            }
                        }
                    }
                }
            }
        }

        Intent intent = new Intent("kChatUserCacheChangedNotification");
        intent.putExtra("user_id", userId);
        BroadcastRegistry.getInstance().sendBroadcast(intent);
    }
}
