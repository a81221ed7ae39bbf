/*
 * Inflates the title row without attaching it to the parent, leaving that to RecyclerView; there
 * is nothing to bind, so recycling it needs no update.
 */
package com.ralmevan.geappkit.widget.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** The title row above a menu list (its text is in the layout). */
public class TitleViewHolder extends RecyclerView.ViewHolder {
    public TitleViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.title_row_item, parent, false));
    }
}
