package com.ralmevan.geappkit.forum.ui.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.community.model.Reply;

/** A row of the account's own replies: the reply's text and the title of the topic it answers. */
public class ReplyViewHolder extends RecyclerView.ViewHolder {
    public final TextView contentView;
    public final TextView topicView;

    public ReplyViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.community_my_reply_item, parent, false));
        contentView = itemView.findViewById(R.id.reply_content);
        topicView = itemView.findViewById(R.id.reply_topic_title);
    }

    public void bind(Reply reply) {
        contentView.setText(reply.content);
        topicView.setText(reply.topic != null ? reply.topic.title : "");
    }
}
