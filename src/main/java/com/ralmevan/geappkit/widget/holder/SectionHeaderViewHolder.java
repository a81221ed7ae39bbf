/*
 * Only inflates the section header layout without attaching it to the parent. With no fields and
 * no bind method, it shows whatever the layout holds, and the adapter has nothing to rebind.
 */
package com.ralmevan.geappkit.widget.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** The "Listings" heading above a user's listings; nothing is bound to it. */
public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    public SectionHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.section_header, parent, false));
    }
}
