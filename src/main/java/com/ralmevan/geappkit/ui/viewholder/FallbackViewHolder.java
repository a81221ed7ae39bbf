/*
 * Inflates an empty row used for spacing in the form list; nothing is looked up or bound.
 */
package com.ralmevan.geappkit.ui.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** A list row with nothing to show: the gap before a group of form fields, or the space after the last. */
public class FallbackViewHolder extends RecyclerView.ViewHolder {
    public FallbackViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.fallback_row, parent, false));
    }
}
