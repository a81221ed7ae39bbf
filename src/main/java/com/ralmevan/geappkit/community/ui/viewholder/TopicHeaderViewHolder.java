package com.ralmevan.geappkit.community.ui.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** The topic screen's first row: author, node, likes, age and views, title, body and last reply; the screen binds it. */
public class TopicHeaderViewHolder extends RecyclerView.ViewHolder {
    public final View userLayout;
    public final ImageView avatarImageView;
    public final TextView nameTextView;
    public final View nodeLayout;
    public final TextView nodeTextView;
    public final ImageView likeImageView;
    public final TextView likeCountTextView;
    public final TextView infoTextView;
    public final TextView titleTextView;
    public final TextView contentTextView;
    public final TextView lastReplyTextView;

    public TopicHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.topic_header_item, parent, false));
        userLayout = itemView.findViewById(R.id.topic_header_user_layout);
        avatarImageView = itemView.findViewById(R.id.topic_header_avatar);
        nameTextView = itemView.findViewById(R.id.topic_header_name);
        nodeLayout = itemView.findViewById(R.id.topic_header_node_layout);
        nodeTextView = itemView.findViewById(R.id.topic_header_node);
        likeImageView = itemView.findViewById(R.id.topic_header_like_image);
        likeCountTextView = itemView.findViewById(R.id.topic_header_like_count);
        infoTextView = itemView.findViewById(R.id.topic_header_info);
        titleTextView = itemView.findViewById(R.id.topic_header_title);
        contentTextView = itemView.findViewById(R.id.topic_header_content);
        lastReplyTextView = itemView.findViewById(R.id.topic_header_last_reply);
    }
}
