/*
 * Binds a notification to its row: the text, the time as time ago, and an avatar. The avatar comes
 * from the notification's own user or, failing that, from the listing's owner. actionView is
 * public so the list's owner can attach its tap handling to it.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.model.Notification;
import com.ralmevan.geclassifiedkit.model.UserProfile;
import com.squareup.picasso.Picasso;

/**
 * A notification row: its text and time, and the action view, the picture of the user it is about
 * (the listing's owner for a listing), which NotificationActivity opens that user from.
 */
public final class NotificationViewHolder extends RecyclerView.ViewHolder {
    public final ImageView actionView;
    private final TextView textView;
    private final TextView timeView;

    public NotificationViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.notification_item, parent, false));
        actionView = itemView.findViewById(R.id.notification_action);
        textView = itemView.findViewById(R.id.notification_text);
        timeView = itemView.findViewById(R.id.notification_time);
    }

    public void bind(Notification notification) {
        textView.setText(notification.text);
        timeView.setText(DateUtil.formatTimeAgo(notification.createdAt, DateUtil.Variant.DEFAULT));
        // The notification's own user wins, and the listing's user is used only when there is
        // none. With neither, user is null.
        UserProfile user = notification.user != null ? notification.user
                : notification.classified != null ? notification.classified.user : null;
        // A missing user, avatar or URL sets the default avatar directly, without Picasso.
        if (user == null || user.avatar == null || TextUtils.isEmpty(user.avatar.url)) {
            actionView.setImageResource(R.drawable.default_avatar);
        } else {
            // The default avatar also shows while the picture is loading.
            Picasso.get().load(user.avatar.url).placeholder(R.drawable.default_avatar).into(actionView);
        }
    }
}
