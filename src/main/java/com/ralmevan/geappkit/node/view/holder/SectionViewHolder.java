/*
 * Inflates a section title row and exposes its title view; the caller sets the title text, since
 * nothing is bound here.
 */
package com.ralmevan.geappkit.node.view.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** A section's title row in the nodes list. */
public class SectionViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;

    public SectionViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.node_section_item, parent, false));
        titleView = itemView.findViewById(R.id.section_title);
    }
}
