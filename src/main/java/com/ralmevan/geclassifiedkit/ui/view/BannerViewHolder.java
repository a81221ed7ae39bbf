/*
 * Inflates the banner row's layout and keeps no child views, so there is nothing to bind.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geclassifiedkit.R;

/** The band between a category's filters and its subcategories; nothing is bound to it. */
public class BannerViewHolder extends RecyclerView.ViewHolder {
    public BannerViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.category_banner_item, parent, false));
    }
}
