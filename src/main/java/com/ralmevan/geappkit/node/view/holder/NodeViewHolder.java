/*
 * Holds the views of a two-cell node row and binds nothing itself; the caller sets the names and
 * the click listeners on the cell layouts.
 */
package com.ralmevan.geappkit.node.view.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** A row of up to two nodes in the nodes list, each cell tappable. */
public class NodeViewHolder extends RecyclerView.ViewHolder {
    /**
     * The first cell's tappable area; secondLayout is its counterpart for a row's second node.
     */
    public final View firstLayout;
    public final View secondLayout;
    public final TextView firstNameView;
    public final TextView secondNameView;

    public NodeViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.node_row_item, parent, false));
        firstLayout = itemView.findViewById(R.id.node_first_layout);
        secondLayout = itemView.findViewById(R.id.node_second_layout);
        firstNameView = itemView.findViewById(R.id.node_first_name);
        secondNameView = itemView.findViewById(R.id.node_second_name);
    }
}
