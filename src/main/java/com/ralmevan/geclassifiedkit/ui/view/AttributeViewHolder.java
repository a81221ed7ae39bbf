/*
 * Holds the views of a category's quick-filter row. They are found once on inflation and exposed
 * as public fields for whichever adapter binds them. Two static helpers build the button labels:
 * toSpannable adds a grey arrow after a label, and formatValue shortens long chosen values.
 */
package com.ralmevan.geclassifiedkit.ui.view;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geclassifiedkit.R;

/** A category's quick filters: up to two single-choice attributes and the button to every filter. */
public class AttributeViewHolder extends RecyclerView.ViewHolder {
    /** A chosen value longer than this is cut, so that both buttons fit on the row. */
    private static final int MAX_VALUE_LENGTH = 12;
    /**
     * toSpannable uses this string's length to place the colour span, so the span covers exactly
     * these characters.
     */
    private static final String ARROW = " \u25BE";

    public final View firstAttributeLayout;
    public final View secondAttributeLayout;
    public final View firstAttributeButton;
    public final View secondAttributeButton;
    public final View filterButton;
    public final TextView firstAttributeText;
    public final TextView secondAttributeText;
    public final TextView filterText;

    public AttributeViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.category_attribute_item, parent, false));
        firstAttributeLayout = itemView.findViewById(R.id.first_attribute_layout);
        secondAttributeLayout = itemView.findViewById(R.id.second_attribute_layout);
        firstAttributeButton = itemView.findViewById(R.id.first_attribute_button);
        secondAttributeButton = itemView.findViewById(R.id.second_attribute_button);
        filterButton = itemView.findViewById(R.id.filter_button);
        firstAttributeText = itemView.findViewById(R.id.first_attribute_text);
        secondAttributeText = itemView.findViewById(R.id.second_attribute_text);
        filterText = itemView.findViewById(R.id.filter_text);
    }

    /** The label followed by a grey arrow that says it opens a choice. */
    public static CharSequence toSpannable(String text) {
        // A null text becomes "", so the label is only the arrow.
        SpannableString label = new SpannableString((text != null ? text : "") + ARROW);
        // The span runs from length minus the arrow's length to the end. For "Brand" the label has
        // 7 chars and the span covers 5 to 7, so the label itself keeps its own colour.
        label.setSpan(new ForegroundColorSpan(Color.GRAY), label.length() - ARROW.length(), label.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return label;
    }

    /** A chosen value as its button shows it: "Partly furnished" gives "Partly furni…". */
    public static String formatValue(String value) {
        // A value of exactly 12 chars is unchanged, and a longer one keeps its first 12 plus one
        // ellipsis char, 13 in all; value must not be null.
        return value.length() <= MAX_VALUE_LENGTH ? value : value.substring(0, MAX_VALUE_LENGTH) + "\u2026";
    }
}
