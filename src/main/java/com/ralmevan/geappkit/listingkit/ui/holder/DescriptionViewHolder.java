/*
 * Holds only the text view of a long-text row; there is no bind method, so the screen fills
 * textView itself.
 */
package com.ralmevan.geappkit.listingkit.ui.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** A listing's long text: its description or a multi-line attribute. */
public class DescriptionViewHolder extends RecyclerView.ViewHolder {
    public final TextView textView;

    public DescriptionViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_description, parent, false));
        textView = itemView.findViewById(R.id.description_text);
    }
}
