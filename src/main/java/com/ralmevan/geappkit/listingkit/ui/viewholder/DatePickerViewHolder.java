/*
 * Shows a date field as a label and the picked date. Call reset before bind on a recycled row:
 * bind writes the date only when the hint has text, so without reset an empty hint would leave the
 * previous row's date showing.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Attribute;

/** A date form field: its name and the date picked (the attribute's hint), tapped to pick. */
public class DatePickerViewHolder extends RecyclerView.ViewHolder {
    private final TextView nameView;
    public final TextView dateView;

    public DatePickerViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_value, parent, false));
        nameView = itemView.findViewById(R.id.field_name);
        dateView = itemView.findViewById(R.id.field_value);
    }

    /** Clears what a recycled row showed. */
    public void reset() {
        nameView.setText(null);
        // The prompt, which bind keeps whenever the attribute has no date.
        dateView.setText(R.string.listingkit_select);
    }

    public void bind(Attribute attribute) {
        nameView.setText(TextFieldViewHolder.label(attribute));
        if (attribute.hint != null && !attribute.hint.isEmpty()) dateView.setText(attribute.hint);
    }
}
