/*
 * Shows a yes/no field as a single switch whose text is the label and whose state comes from the
 * attribute's searchable flag.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Attribute;

/** A yes/no form field: a switch named after the attribute, on when the attribute's searchable flag is. */
public class SwitchViewHolder extends RecyclerView.ViewHolder {
    public final CompoundButton switchView;

    public SwitchViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_switch, parent, false));
        switchView = itemView.findViewById(R.id.switch_view);
    }

    public void setTextSize(float size) {
        switchView.setTextSize(size);
    }

    /** The caller sets its change listener after this; the previous row's listener is dropped first. */
    public void bind(Attribute attribute) {
        // Without this, setChecked below would fire the listener left by the row this holder
        // showed before, reporting a change for the wrong field.
        switchView.setOnCheckedChangeListener(null);
        switchView.setText(TextFieldViewHolder.label(attribute));
        switchView.setChecked(attribute.searchable);
    }
}
