package com.ralmevan.geappkit.community.ui.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A community notification about a reply: the topic row's views plus the reply's text. */
public class ReplyNotificationViewHolder extends TopicNotificationViewHolder {
    public final TextView replyText;

    public ReplyNotificationViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
        replyText = itemView.findViewById(com.ralmevan.geappkit.R.id.notification_reply_text);
        replyText.setVisibility(View.VISIBLE);
    }
}
