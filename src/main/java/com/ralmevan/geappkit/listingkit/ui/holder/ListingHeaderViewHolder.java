/*
 * Holds the views of a listing's head row for the screen to fill; there is no bind method, so the
 * pager's adapter, the page indicator and all three texts are set by the caller.
 */
package com.ralmevan.geappkit.listingkit.ui.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.widget.PageIndicator;

/** A listing's head: its photos in a pager with a page indicator, the title, the price and the posted date and views. */
public class ListingHeaderViewHolder extends RecyclerView.ViewHolder {
    public final ViewPager viewPager;
    public final PageIndicator pageIndicator;
    public final TextView titleTextView;
    public final TextView priceTextView;
    public final TextView infoTextView;

    public ListingHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_header, parent, false));
        // All five views are looked up once here, so each later bind only sets content without
        // searching the view tree again.
        viewPager = itemView.findViewById(R.id.photo_pager);
        pageIndicator = itemView.findViewById(R.id.page_indicator);
        titleTextView = itemView.findViewById(R.id.listing_title);
        priceTextView = itemView.findViewById(R.id.listing_price);
        infoTextView = itemView.findViewById(R.id.listing_info);
    }
}
