/*
 * Adds nothing to NameValueViewHolder; layout and views come from it, and the distinct type marks
 * the category row.
 */
package com.ralmevan.geappkit.listingkit.ui.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

/** The listing's category: a tap opens it. */
public class CategoryViewHolder extends NameValueViewHolder {
    public CategoryViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
    }
}
