package com.ralmevan.geclassifiedkit.ui.category;

import android.content.DialogInterface;

import com.ralmevan.geappkit.webchatkit.cache.ChatCache;
import com.ralmevan.geappkit.webchatkit.center.MessageCenter;
import com.ralmevan.geappkit.webchatkit.database.ChatDatabase;
import com.ralmevan.geappkit.webchatkit.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * OK button of the delete-all dialog. It deletes every chat currently listed in the fragment.
 */
final class ClearChatsClickListener
        implements DialogInterface.OnClickListener {
    final ChatListFragment fragment;

    ClearChatsClickListener(ChatListFragment owner) {
        fragment = owner;
    }

    public final void onClick(DialogInterface dialog, int id) {
        // Loops over a snapshot, so a reload triggered while deleting cannot change what this loop
        // visits.
        List<Conversation> chats = new ArrayList<>(fragment.chats);
        for (Conversation chat : chats) {
            // Same rule as a single delete: for user rows the last message id is read first and sent
            // after deleteChat, and the fixed rows 1000 and 1001 are only deleted.
            if (chat.chatUserId != 1000
                    && chat.chatUserId != 1001) {
                int userId = chat.chatUserId;
                int lastMessageId = ChatDatabase.getInstance().getLastMessageId(userId);

                ChatCache.getInstance().deleteChat(chat);

                MessageCenter.getInstance().sendDeleteMessageRequest(userId, lastMessageId);
            } else {
                ChatCache.getInstance().deleteChat(chat);
            }
        }
    }
}
