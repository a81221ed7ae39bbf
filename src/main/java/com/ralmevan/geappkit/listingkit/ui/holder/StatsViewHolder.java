/*
 * Holds the views of a user's stats row; there is no bind method, so the screen fills the counts
 * and wires the taps. The two plain View fields are the tap targets for the following and
 * followers lists, the count fields take the numbers, and followButton is a TextView, so the
 * caller can set its label.
 */
package com.ralmevan.geappkit.listingkit.ui.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** A user's following and followers counts (each a way to the list) and the follow button. */
public class StatsViewHolder extends RecyclerView.ViewHolder {
    public final View followingButton;
    public final View followersButton;
    public final TextView followingCountView;
    public final TextView followersCountView;
    public final TextView followButton;

    public StatsViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_user_stats, parent, false));
        followingButton = itemView.findViewById(R.id.following_button);
        followersButton = itemView.findViewById(R.id.followers_button);
        followingCountView = itemView.findViewById(R.id.following_count);
        followersCountView = itemView.findViewById(R.id.followers_count);
        followButton = itemView.findViewById(R.id.follow_button);
    }
}
