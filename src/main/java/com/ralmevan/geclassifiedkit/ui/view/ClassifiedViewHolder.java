/*
 * Binds one listing to its row: title, price with an optional currency prefix, status label,
 * seller name and photo. userView is public so the list's owner can attach its own tap handler to
 * the seller row. The other views are set only by bind.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.text.TextFormat;
import com.ralmevan.geclassifiedkit.R;
import com.ralmevan.geclassifiedkit.model.ClassifiedItem;
import com.ralmevan.geclassifiedkit.model.ClassifiedStatus;
import com.squareup.picasso.Picasso;

/** A listing in a list: its photo, title, price, a status that is not "active", and its seller (a tap target of its own). */
public class ClassifiedViewHolder extends RecyclerView.ViewHolder {
    /** The seller row. */
    public final View userView;
    private final ImageView imageView;
    private final TextView titleView;
    private final TextView priceView;
    private final TextView statusView;
    private final TextView userNameView;

    public ClassifiedViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.classified_item, parent, false));
        imageView = itemView.findViewById(R.id.classified_image);
        titleView = itemView.findViewById(R.id.classified_title);
        priceView = itemView.findViewById(R.id.classified_price);
        statusView = itemView.findViewById(R.id.classified_status);
        userNameView = itemView.findViewById(R.id.classified_user_name);
        userView = itemView.findViewById(R.id.classified_user_layout);
    }

    public void bind(ClassifiedItem item) {
        titleView.setText(item.title);
        // A null currency is left out, so the price shows as the formatted integer alone.
        priceView.setText((item.currency != null ? item.currency : "") + TextFormat.formatInteger(item.price));
        // Active and promoting listings both count as live. The status label shows only for other
        // statuses, and only when there is status text.
        boolean active = item.status == ClassifiedStatus.ClassifiedStatusActive.mValue
                || item.status == ClassifiedStatus.ClassifiedStatusPromoting.mValue;
        statusView.setVisibility(active || TextUtils.isEmpty(item.statusText) ? View.GONE : View.VISIBLE);
        // The text is set even when the label is hidden, so a recycled row never keeps another
        // listing's status.
        statusView.setText(item.statusText);
        // A listing without a user sets null, clearing any name left from a recycled row.
        userNameView.setText(item.user != null ? item.user.username : null);
        if (TextUtils.isEmpty(item.imageUrl)) {
            // With an empty URL the placeholder is set directly and Picasso is not called.
            imageView.setImageResource(R.drawable.placeholder);
        } else {
            // The placeholder shows while loading, and the error image shows if the load fails.
            Picasso.get().load(item.imageUrl).placeholder(R.drawable.placeholder).error(R.drawable.error).into(imageView);
        }
    }
}
