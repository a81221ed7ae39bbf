/*
 * Row leading to the seller's reviews; bind puts the username into the reviews string. It shares
 * the rating layout and text view with ActionViewHolder but shows a name instead of counts.
 */
package com.ralmevan.geappkit.listingkit.ui.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geclassifiedkit.model.UserProfile;

/** The way to a listing's seller's reviews. */
public class RatingViewHolder extends RecyclerView.ViewHolder {
    private final TextView textView;

    public RatingViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_rating, parent, false));
        textView = itemView.findViewById(R.id.rating_text);
    }

    public void bind(UserProfile user) {
        textView.setText(itemView.getContext().getString(R.string.listingkit_seller_reviews, user.username));
    }
}
