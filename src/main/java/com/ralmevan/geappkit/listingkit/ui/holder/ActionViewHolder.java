/*
 * Row showing how many reviews a user has and their average rating; the screen creates it once per
 * row and calls bind with each user.
 */
package com.ralmevan.geappkit.listingkit.ui.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geclassifiedkit.model.UserDetail;

/** The row that leads to a user's reviews: their count and average rating. */
public class ActionViewHolder extends RecyclerView.ViewHolder {
    private final TextView textView;

    public ActionViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_rating, parent, false));
        textView = itemView.findViewById(R.id.rating_text);
    }

    public void bind(UserDetail user) {
        // Review count and rating are passed to the format string in that order.
        textView.setText(itemView.getContext().getString(R.string.listingkit_reviews_rating, user.getReviewCount(), user.getRating()));
    }
}
