package com.ralmevan.geappkit.community.ui.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** A community notification about a topic; the screen fills its views. */
public class TopicNotificationViewHolder extends RecyclerView.ViewHolder {
    public final View userArea;
    public final ImageView avatarView;
    public final TextView nameText;
    public final TextView messageText;
    public final TextView timeText;
    public final View replyButton;

    public TopicNotificationViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.community_notification_item, parent, false));
        userArea = itemView.findViewById(R.id.notification_user_area);
        avatarView = itemView.findViewById(R.id.notification_avatar);
        nameText = itemView.findViewById(R.id.notification_name);
        messageText = itemView.findViewById(R.id.notification_message);
        timeText = itemView.findViewById(R.id.notification_time);
        replyButton = itemView.findViewById(R.id.notification_reply_button);
        itemView.findViewById(R.id.notification_reply_text).setVisibility(View.GONE);
    }
}
