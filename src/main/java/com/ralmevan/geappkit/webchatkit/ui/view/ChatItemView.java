/*
 * Holds the views of one inflated conversation row and fills them from a Conversation and its
 * other User in bind. The adapter calls bind for each position it shows, and because holders are
 * recycled, every view is set on each call, so no value from an earlier row survives.
 */
package com.ralmevan.geappkit.webchatkit.ui.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.webchatkit.model.Conversation;
import com.ralmevan.geappkit.webchatkit.model.User;
import com.squareup.picasso.Picasso;

/**
 * A conversation row of the chats list: the other user's avatar and name, the last message, its
 * time and the unread count. The rows with no user (conversations 1000 and 1001) show the names of
 * the notifications they stand for.
 */
public final class ChatItemView extends RecyclerView.ViewHolder {
    private final ImageView avatarView;
    private final TextView nameView;
    private final TextView messageView;
    private final TextView timeView;
    private final TextView unreadView;

    /**
     * Inflates without attaching to parent, because RecyclerView adds the row itself; the five
     * lookups run once here, so bind only sets values.
     */
    public ChatItemView(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.chat_item_view, parent, false));
        avatarView = itemView.findViewById(R.id.chat_item_avatar);
        nameView = itemView.findViewById(R.id.chat_item_name);
        messageView = itemView.findViewById(R.id.chat_item_message);
        timeView = itemView.findViewById(R.id.chat_item_time);
        unreadView = itemView.findViewById(R.id.chat_item_unread);
    }

    /** Shows the chat with its other user: the last message, its time and the unread count. */
    public void bind(Conversation chat, User user) {
        // With no user, the name comes from the chat id: 1000 picks the add-buddies string, and
        // any other id shows the community title.
        if (user == null) {
            nameView.setText(chat.chatUserId == 1000 ? R.string.text_add_buddies : R.string.chats_community_title);
        } else {
            nameView.setText(user.username);
        }
        // Both branches set an image, so a recycled row never keeps the previous user's avatar;
        // the placeholder shows while Picasso loads the image.
        if (user == null || TextUtils.isEmpty(user.avatar)) {
            avatarView.setImageResource(R.drawable.default_avatar);
        } else {
            Picasso.get().load(user.avatar).placeholder(R.drawable.default_avatar).into(avatarView);
        }
        messageView.setText(chat.lastMessage);
        timeView.setText(DateUtil.formatTimeAgo(DateUtil.fromTimestamp(chat.lastMessageTime), DateUtil.Variant.DEFAULT));
        unreadView.setText(Integer.toString(chat.unreadCount));
        // A count of 0 or less hides the badge with GONE, which also collapses its space; the text
        // is still set before this.
        unreadView.setVisibility(chat.unreadCount > 0 ? View.VISIBLE : View.GONE);
    }
}
