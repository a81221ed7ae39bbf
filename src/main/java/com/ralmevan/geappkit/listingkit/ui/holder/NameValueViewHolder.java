/*
 * Holds a label view and a value view that every detail row shares; subclasses add their own bind
 * logic or stand for a tappable row, all on the listingkit_value layout.
 */
package com.ralmevan.geappkit.listingkit.ui.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** A listing's detail row: a name and its value (the text attribute, category and place rows). */
public class NameValueViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameTextView;
    public final TextView valueTextView;

    public NameValueViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Inflated with attachToRoot false because RecyclerView adds the view to its parent
        // itself.
        super(inflater.inflate(R.layout.listingkit_value, parent, false));
        nameTextView = itemView.findViewById(R.id.field_name);
        valueTextView = itemView.findViewById(R.id.field_value);
    }
}
