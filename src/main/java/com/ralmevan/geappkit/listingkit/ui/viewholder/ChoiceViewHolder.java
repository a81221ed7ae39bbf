/*
 * Shows a field that is picked on another screen as two texts: the label from
 * TextFieldViewHolder.label and the current pick.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Attribute;

/** A form field picked on another screen (options, a store, a category): its name and the value picked, tapped to pick. */
public class ChoiceViewHolder extends RecyclerView.ViewHolder {
    private final TextView nameView;
    public final TextView choiceView;

    public ChoiceViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_value, parent, false));
        nameView = itemView.findViewById(R.id.field_name);
        choiceView = itemView.findViewById(R.id.field_value);
    }

    /**
     * One size, in sp, goes to both label and value so they stay matched.
     */
    public void setTextSize(float size) {
        nameView.setTextSize(size);
        choiceView.setTextSize(size);
    }

    public void bind(Attribute attribute) {
        nameView.setText(TextFieldViewHolder.label(attribute));
        // The attribute's hint holds the picked value; when it is null or empty the select prompt
        // stands in, so a recycled row never keeps an old pick.
        choiceView.setText(TextUtils.isEmpty(attribute.hint) ? itemView.getContext().getString(R.string.listingkit_select) : attribute.hint);
    }
}
