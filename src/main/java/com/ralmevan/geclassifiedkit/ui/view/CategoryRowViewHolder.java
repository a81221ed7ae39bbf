/*
 * Holds the left and right halves of a subcategory row, each a layout to tap and a text for the
 * name, all found once when the row is inflated. The fields are public so the binding adapter can
 * set the names and the tap listeners.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geclassifiedkit.R;

/** Two subcategories side by side, each a tap target. */
public class CategoryRowViewHolder extends RecyclerView.ViewHolder {
    public final View leftLayout;
    public final View rightLayout;
    public final TextView leftText;
    public final TextView rightText;

    public CategoryRowViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.category_row_item, parent, false));
        leftLayout = itemView.findViewById(R.id.category_left_layout);
        rightLayout = itemView.findViewById(R.id.category_right_layout);
        leftText = itemView.findViewById(R.id.category_left_text);
        rightText = itemView.findViewById(R.id.category_right_text);
    }
}
