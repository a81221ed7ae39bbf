/*
 * Turns an AttributeValue into display text and shows it beside the attribute's name. The cases
 * are tried in a fixed order: a non-empty option list wins, then a boolean field, then a date
 * field with a date, then a unit suffix; anything else shows the raw value.
 */
package com.ralmevan.geappkit.listingkit.ui.holder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ralmevan.geappkit.date.DateUtil;
import com.ralmevan.geappkit.listingkit.format.OptionFormatter;
import com.ralmevan.geappkit.listingkit.model.AttributeFormFieldType;
import com.ralmevan.geappkit.listingkit.model.AttributeOption;
import com.ralmevan.geappkit.listingkit.model.AttributeValue;
import com.ralmevan.geappkit.listingkit.model.Listing;
import com.ralmevan.geappkit.listingkit.model.SelectedOption;

import java.util.ArrayList;
import java.util.List;

/** One attribute of a listing, its value shown the way its field type reads ("Used", "128 GB", "✓"). */
public class TextAttributeViewHolder extends NameValueViewHolder {
    public TextAttributeViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater, parent);
    }

    public void bind(AttributeValue item, Listing listing) {
        nameTextView.setText(item.attribute.name);
        int fieldType = item.attribute.fieldType;
        String text = item.value;
        // A non-empty option list wins over the field type; only selected options are joined, so
        // with none selected OptionFormatter.join gets an empty list.
        if (item.options != null && !item.options.isEmpty()) {
            List<AttributeOption> options = new ArrayList<>();
            for (SelectedOption option : item.options) {
                if (option.selected) options.add(option.option);
            }
            text = OptionFormatter.join(options);
        } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeBoolean.mValue) {
            // Boolean fields ignore value and show a tick or a cross.
            text = item.booleanValue ? "\u2713" : "\u2717";
        } else if (fieldType == AttributeFormFieldType.AttributeFormFieldTypeDatePicker.mValue && item.dateValue != null) {
            text = DateUtil.formatDate(item.dateValue);
        } else if (!TextUtils.isEmpty(item.attribute.unit) && !TextUtils.isEmpty(text)) {
            text = text + " " + item.attribute.unit;
        }
        valueTextView.setText(text);
    }
}
