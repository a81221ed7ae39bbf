/*
 * Inflates the spinner row that a paged list shows at its end; it holds no views and binds
 * nothing.
 */
package com.ralmevan.geappkit.ui.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** The row after a paged list's last item: a spinner while the next page may load. */
public final class LoadingViewHolder extends RecyclerView.ViewHolder {
    public LoadingViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.loading_row, parent, false));
    }
}
