/*
 * Each bind clears the grid and builds one CheckBox per option. Every tick rebuilds the full
 * selected list in option order and passes it to listener, so the listener always gets the whole
 * selection, not just the change. spacing and the size from setTextSize must be set before bind,
 * since they are read only while the boxes are made.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Attribute;
import com.ralmevan.geappkit.listingkit.model.AttributeOption;

import java.util.ArrayList;
import java.util.List;

/** A several-options form field shown in place: a grid of check boxes, one per option, ticked for the attribute's default options. */
public class GridChoiceViewHolder extends RecyclerView.ViewHolder {
    public interface SelectionListener {
        void onSelectionChanged(List<AttributeOption> options);
    }

    public SelectionListener listener;
    /** The gap around each option, in dp. */
    public int spacing;
    private final Context context;
    private final TextView nameView;
    private final GridLayout grid;
    /**
     * 14 sp until setTextSize changes it.
     */
    private float textSize = 14;

    public GridChoiceViewHolder(LayoutInflater inflater, ViewGroup parent, Context context) {
        super(inflater.inflate(R.layout.listingkit_grid_choice, parent, false));
        this.context = context;
        nameView = itemView.findViewById(R.id.field_name);
        grid = itemView.findViewById(R.id.option_grid);
    }

    public void setTextSize(float size) {
        textSize = size;
        nameView.setTextSize(size);
    }

    public void bind(final Attribute attribute) {
        nameView.setText(TextFieldViewHolder.label(attribute));
        grid.removeAllViews();
        // With no options the grid stays empty and only the label shows.
        if (attribute.options == null) return;
        // Half the gap goes on each side, so two neighbouring boxes together make the full gap:
        // spacing 8 at density 2.0 gives round(8 × 2.0 / 2) = 8 px per side, 16 px (8 dp) between
        // two boxes.
        int margin = Math.round(spacing * context.getResources().getDisplayMetrics().density / 2);
        final List<CheckBox> boxes = new ArrayList<>();
        for (AttributeOption option : attribute.options) {
            CheckBox box = new CheckBox(context);
            box.setText(option.name);
            box.setTextSize(textSize);
            // Ticked before the listener is attached, so the starting state is not reported.
            box.setChecked(attribute.defaultOptions != null && attribute.defaultOptions.contains(option));
            box.setOnCheckedChangeListener((button, checked) -> {
                List<AttributeOption> selected = new ArrayList<>();
                for (int i = 0; i < boxes.size(); i++) {
                    // boxes and attribute.options share an index because each box is added in the
                    // same loop turn as its option.
                    if (boxes.get(i).isChecked()) selected.add(attribute.options.get(i));
                }
                if (listener != null) listener.onSelectionChanged(selected);
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.setMargins(margin, margin, margin, margin);
            grid.addView(box, params);
            boxes.add(box);
        }
    }
}
