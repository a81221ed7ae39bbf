/*
 * Creates the schema of one user's chat store in SQLite at version 1; the name passed in picks the
 * file, so each user gets a separate database. Conversations, server-numbered messages, messages
 * still being sent, pending deletions and user profiles live in five tables that declare no
 * foreign keys, so keeping them consistent is left to the callers that write them.
 */
package com.ralmevan.geappkit.webchatkit.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The chat database of one user. Times are DateUtil timestamps (seconds since 2001), booleans 0/1.
 */
public final class ChatOpenHelper extends SQLiteOpenHelper {
    /**
     * name is the database file; the null factory gives default cursors.
     */
    public ChatOpenHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Conversations: user_id is the other user (1000 and 1001 are the notification rows).
        db.execSQL("CREATE TABLE chat (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL,"
                + " last_message TEXT, unread_count INTEGER NOT NULL DEFAULT 0, last_message_time INTEGER NOT NULL DEFAULT 0)");
        // Messages as the server numbered them.
        db.execSQL("CREATE TABLE chat_message (message_id INTEGER PRIMARY KEY, from_user_id INTEGER NOT NULL,"
                + " to_user_id INTEGER NOT NULL, type INTEGER NOT NULL, content TEXT, created INTEGER NOT NULL)");
        // Messages being sent, by their local id; file is a pending image's name.
        db.execSQL("CREATE TABLE chat_send_message (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL,"
                + " type INTEGER NOT NULL, content TEXT, created INTEGER NOT NULL, status INTEGER NOT NULL, file TEXT)");
        // Conversations deleted here up to message_id, reported at the next sync.
        db.execSQL("CREATE TABLE delete_message (chat_user_id INTEGER PRIMARY KEY, message_id INTEGER NOT NULL)");
        // User profiles are keyed by the id supplied on insert, since this column has no
        // AUTOINCREMENT.
        db.execSQL("CREATE TABLE chat_user (id INTEGER PRIMARY KEY, username TEXT, avatar TEXT, blocking INTEGER,"
                + " reviewing INTEGER, date_joined INTEGER, updated INTEGER, from_user INTEGER, synced INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
