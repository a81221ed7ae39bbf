package com.ralmevan.geappkit.community.ui.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.community.model.Topic;
import com.ralmevan.geappkit.date.DateUtil;

import java.util.Locale;

/** A topic in a list: its author and node (each tappable), title, age and reply count. */
public class TopicViewHolder extends RecyclerView.ViewHolder {
    public final TextView userView;
    public final TextView nodeView;
    final TextView titleView;
    final TextView infoView;

    public TopicViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.topic_item, parent, false));
        userView = itemView.findViewById(R.id.topic_user);
        nodeView = itemView.findViewById(R.id.topic_node);
        titleView = itemView.findViewById(R.id.topic_title);
        infoView = itemView.findViewById(R.id.topic_info);
    }

    public void bind(Topic topic) {
        userView.setText(topic.user != null && topic.user.profile != null ? topic.user.profile.nickname : null);
        nodeView.setText(topic.node != null ? topic.node.name : null);
        titleView.setText(topic.title);
        infoView.setText(String.format(Locale.US, "%s | %d %s", DateUtil.formatTimeAgo(topic.createdAt, DateUtil.Variant.DEFAULT),
                topic.replyCount, itemView.getContext().getString(R.string.replies)));
    }
}
