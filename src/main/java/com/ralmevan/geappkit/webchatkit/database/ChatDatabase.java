/*
 * Keeps one process-wide handle on the open user's SQLite chat store and maps its rows to and from
 * model objects and ChatProto messages. Five tables are used: a row per conversation, received
 * messages, messages still being sent (keyed by a local id), deletions not yet applied, and cached
 * users. Every method reads db, and the pending-message reads also use userId, so both must be set
 * before the first call; clearAll empties the tables but leaves both fields alone.
 */
package com.ralmevan.geappkit.webchatkit.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.webchatkit.model.Conversation;
import com.ralmevan.geappkit.webchatkit.model.MessageEntry;
import com.ralmevan.geappkit.webchatkit.model.MessageStatus;
import com.ralmevan.geappkit.webchatkit.model.User;
import com.ralmevan.geappkit.webchatkit.socket.proto.ChatProto;

import java.util.ArrayList;
import java.util.List;

/**
 * The open user's chat database (tables in db.ChatOpenHelper). ChatCache.openForUser sets db and
 * userId.
 */
public final class ChatDatabase {
    private static ChatDatabase instance;
    private static final Object lock = new Object();

    /**
     * Null until opened; every query method uses it without a check.
     */
    public SQLiteDatabase db;
    /**
     * The signed-in user, written as the sender of every pending message that queryPendingMessage
     * rebuilds.
     */
    public int userId;

    public static ChatDatabase getInstance() {
        // Guarded by lock so that two threads asking at once still get one instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new ChatDatabase();
            }
            return instance;
        }
    }

    private ChatDatabase() {
    }

    /**
     * SQLite selection arguments are strings, so the ints are turned into text: args(12, 40) gives
     * {"12", "40"}.
     */
    private static String[] args(int... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = Integer.toString(values[i]);
        }
        return args;
    }

    private int queryInt(String sql, String... args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            // Only the first column of the first row is read, and no row gives 0. An aggregate
            // such as MAX always yields one row, which holds NULL when nothing matches.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    // -- Conversations ----------------------------------------------------------------------------

    public List<Conversation> loadChats() {
        List<Conversation> chats = new ArrayList<>();
        // Every conversation, with no filter, in ascending row id order.
        try (Cursor cursor = db.query("chat", new String[]{"id", "user_id", "last_message", "unread_count",
                "last_message_time"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                Conversation chat = new Conversation();
                chat.chatId = cursor.getInt(0);
                chat.chatUserId = cursor.getInt(1);
                chat.lastMessage = cursor.getString(2);
                chat.unreadCount = cursor.getInt(3);
                chat.lastMessageTime = cursor.getInt(4);
                chats.add(chat);
            }
        }
        return chats;
    }

    /**
     * id is left out, so insert lets SQLite assign it and update never rewrites it.
     */
    private static ContentValues chatValues(Conversation chat) {
        ContentValues values = new ContentValues();
        values.put("user_id", chat.chatUserId);
        values.put("last_message", chat.lastMessage);
        values.put("unread_count", chat.unreadCount);
        values.put("last_message_time", chat.lastMessageTime);
        return values;
    }

    /**
     * The new row id, or -1.
     */
    public int insertChat(Conversation chat) {
        return (int) db.insert("chat", null, chatValues(chat));
    }

    public void updateChat(Conversation chat) {
        // Matched by chatId; a conversation that was never inserted matches no row, so nothing
        // changes.
        db.update("chat", chatValues(chat), "id = ?", args(chat.chatId));
    }

    public void clearAll() {
        // The schema stays; only the rows go, from every table this class uses.
        for (String table : new String[]{"chat", "chat_message", "chat_send_message", "delete_message", "chat_user"}) {
            db.delete(table, null, null);
        }
    }

    // -- Messages ---------------------------------------------------------------------------------

    /**
     * False when the message is already stored.
     */
    public boolean saveMessage(ChatProto.Message message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.getMessageId());
        values.put("from_user_id", message.getFromUserId());
        values.put("to_user_id", message.getToUserId());
        values.put("type", message.getType());
        values.put("content", message.getText());
        values.put("created", message.getCreated());
        // With CONFLICT_IGNORE, a row that a constraint rejects makes the insert return -1 instead
        // of throwing, and that is how a repeated message comes back false.
        return db.insertWithOnConflict("chat_message", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /**
     * The stored messages of the conversation with userId, oldest first.
     */
    public List<ChatProto.Message> queryMessages(int userId) {
        List<ChatProto.Message> messages = new ArrayList<>();
        // userId here is the parameter, the conversation partner, which hides the field of the
        // same name; messages in both directions match.
        try (Cursor cursor = db.query("chat_message", new String[]{"message_id", "from_user_id", "to_user_id", "type",
                "content", "created"}, "from_user_id = ? OR to_user_id = ?", args(userId, userId), null, null,
                "message_id")) {
            while (cursor.moveToNext()) {
                ChatProto.Message.Builder message = ChatProto.Message.newBuilder()
                        .setMessageId(cursor.getInt(0))
                        .setFromUserId(cursor.getInt(1))
                        .setToUserId(cursor.getInt(2))
                        .setType(cursor.getInt(3))
                        .setCreated(cursor.getInt(5));
                // A NULL content leaves text unset, so the rebuilt message carries the proto
                // default.
                if (!cursor.isNull(4)) {
                    message.setText(cursor.getString(4));
                }
                messages.add(message.build());
            }
        }
        return messages;
    }

    /**
     * The newest stored message id, where a sync goes on from; 0 when none.
     */
    public int queryLastMessageId() {
        return queryInt("SELECT MAX(message_id) FROM chat_message");
    }

    /**
     * The newest message id of the conversation with userId; 0 when none.
     */
    public int getLastMessageId(int userId) {
        // Same matching as queryMessages, so this is the largest id among messages sent to or
        // received from userId.
        return queryInt("SELECT MAX(message_id) FROM chat_message WHERE from_user_id = ? OR to_user_id = ?",
                args(userId, userId));
    }

    /**
     * Applies a deletion confirmed by the server or made on another device: the conversation's
     * messages up to messageId go, and so does a local deletion that it covers.
     */
    public void deleteMessage(int chatUserId, int messageId) {
        // For example, chatUserId 12 and messageId 40 remove every stored message from or to user
        // 12 with an id of 40 or less, along with any delete_message row for 12 up to 40; a
        // pending deletion at 45 stays.
        db.delete("chat_message", "(from_user_id = ? OR to_user_id = ?) AND message_id <= ?",
                args(chatUserId, chatUserId, messageId));
        db.delete("delete_message", "chat_user_id = ? AND message_id <= ?", args(chatUserId, messageId));
    }

    public ChatProto.DeleteMessage findDeleteMessage(int userId) {
        // No order is given, so when userId has several rows the one returned is whichever SQLite
        // yields first; null when there are none.
        List<ChatProto.DeleteMessage> found = queryDeleteMessages("chat_user_id = ?", args(userId));
        return found.isEmpty() ? null : found.get(0);
    }

    public List<ChatProto.DeleteMessage> queryDeletedMessages() {
        // A null selection and null args read every row.
        return queryDeleteMessages(null, null);
    }

    private List<ChatProto.DeleteMessage> queryDeleteMessages(String selection, String[] selectionArgs) {
        List<ChatProto.DeleteMessage> list = new ArrayList<>();
        try (Cursor cursor = db.query("delete_message", new String[]{"chat_user_id", "message_id"},
                selection, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                list.add(ChatProto.DeleteMessage.newBuilder()
                        .setChatUserId(cursor.getInt(0)).setMessageId(cursor.getInt(1)).build());
            }
        }
        return list;
    }

    // -- Messages being sent, by local id ---------------------------------------------------------

    /**
     * Queues a message being sent to userId (file: a pending image's name) and returns its local id.
     */
    public int insertPendingMessage(int userId, int type, String content, String file) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("type", type);
        values.put("content", content);
        // Stamped with DateUtil's current timestamp when queued; the status starts as sending.
        values.put("created", DateUtil.currentTimestamp());
        values.put("status", MessageStatus.ChatMessageStatusSending.mValue);
        values.put("file", file);
        // The row id becomes the local id that the other pending-message methods take; -1 when the
        // insert fails.
        return (int) db.insert("chat_send_message", null, values);
    }

    public MessageEntry queryPendingMessage(int localMessageId) {
        try (Cursor cursor = db.query("chat_send_message", new String[]{"user_id", "type", "content", "created",
                "status", "file"}, "id = ?", args(localMessageId), null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            MessageEntry entry = new MessageEntry();
            // The sender is the open user and the recipient is the stored user_id; no message id
            // is set here.
            ChatProto.Message.Builder message = ChatProto.Message.newBuilder()
                    .setFromUserId(userId)
                    .setToUserId(cursor.getInt(0))
                    .setType(cursor.getInt(1))
                    .setCreated(cursor.getInt(3));
            if (!cursor.isNull(2)) {
                message.setText(cursor.getString(2));
            }
            if (!cursor.isNull(5)) {
                message.setImageFile(cursor.getString(5));
            }
            entry.message = message.build();
            // Mapped back by MessageStatus.fromValue from the mValue that insertPendingMessage or
            // updatePendingStatus stored.
            entry.status = MessageStatus.fromValue(cursor.getInt(4));
            return entry;
        }
    }

    public void updatePendingStatus(int localMessageId, MessageStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", status.mValue);
        db.update("chat_send_message", values, "id = ?", args(localMessageId));
    }

    public void deletePendingMessage(int localMessageId) {
        db.delete("chat_send_message", "id = ?", args(localMessageId));
    }

    // -- Users ------------------------------------------------------------------------------------

    public User getUser(int id) {
        try (Cursor cursor = db.query("chat_user", new String[]{"id", "username", "avatar", "blocking", "reviewing",
                "date_joined", "updated", "from_user", "synced"}, "id = ?", args(id), null, null, null)) {
            if (!cursor.moveToFirst()) {
                // Null when the user is not cached.
                return null;
            }
            User user = new User();
            user.userId = cursor.getInt(0);
            user.username = cursor.getString(1);
            user.avatar = cursor.getString(2);
            // Flags are stored as integers, and any nonzero value reads as true.
            user.blocking = cursor.getInt(3) != 0;
            user.reviewing = cursor.getInt(4) != 0;
            // Dates are kept as integer timestamps; a NULL column stays null instead of becoming
            // timestamp 0.
            user.dateJoined = cursor.isNull(5) ? null : DateUtil.fromTimestamp(cursor.getInt(5));
            user.updated = cursor.isNull(6) ? null : DateUtil.fromTimestamp(cursor.getInt(6));
            user.fromUser = cursor.getInt(7) != 0;
            user.synced = cursor.getInt(8) != 0;
            return user;
        }
    }

    public void saveUser(User user) {
        ContentValues values = new ContentValues();
        values.put("id", user.userId);
        values.put("username", user.username);
        values.put("avatar", user.avatar);
        values.put("blocking", user.blocking);
        values.put("reviewing", user.reviewing);
        values.put("date_joined", user.dateJoined == null ? null : DateUtil.toTimestamp(user.dateJoined));
        values.put("updated", user.updated == null ? null : DateUtil.toTimestamp(user.updated));
        values.put("from_user", user.fromUser);
        values.put("synced", user.synced);
        // CONFLICT_REPLACE deletes a row with the same id and inserts this one, so saving always
        // overwrites every column with the object's current values.
        db.insertWithOnConflict("chat_user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
