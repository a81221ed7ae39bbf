/*
 * Inflates the header layout and keeps its text view. bind and setTitle both fill it, and setTitle
 * only forwards to bind, so the two calls behave the same.
 */
package com.ralmevan.geappkit.widget.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** A search history header; left unbound it is an empty divider row. */
public class HistoryHeaderViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;

    public HistoryHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.history_header_item, parent, false));
        titleView = itemView.findViewById(R.id.history_header_text);
    }

    /**
     * A null or empty title leaves the row without text.
     */
    public void bind(String title) {
        titleView.setText(title);
    }

    public void setTitle(String title) {
        bind(title);
    }
}
