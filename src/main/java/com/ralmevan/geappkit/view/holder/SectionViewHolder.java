/*
 * Inflates the gap row that sets a listing's groups apart; it keeps no view references.
 */
package com.ralmevan.geappkit.view.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** A gap that sets a listing's groups of rows apart; nothing is bound to it. */
public class SectionViewHolder extends RecyclerView.ViewHolder {
    public SectionViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.section_gap, parent, false));
    }
}
