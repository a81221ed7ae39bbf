/*
 * Inflates one history row and exposes its single text view. bind sets the row's text, and because
 * holders are rebound on recycling, each call replaces the previous row's text.
 */
package com.ralmevan.geappkit.widget.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** A search history row: one earlier query (or the clear-history action). */
public class HistoryItemViewHolder extends RecyclerView.ViewHolder {
    public final TextView textView;

    public HistoryItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.history_item, parent, false));
        textView = itemView.findViewById(R.id.history_item_text);
    }

    public void bind(String text) {
        textView.setText(text);
    }
}
