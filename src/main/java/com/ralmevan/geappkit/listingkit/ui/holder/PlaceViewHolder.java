/*
 * Adds nothing to NameValueViewHolder; layout and views come from it, and the distinct type marks
 * the place row.
 */
package com.ralmevan.geappkit.listingkit.ui.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

/** The listing's place (a store): a tap shows it. */
public class PlaceViewHolder extends NameValueViewHolder {
    public PlaceViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
    }
}
