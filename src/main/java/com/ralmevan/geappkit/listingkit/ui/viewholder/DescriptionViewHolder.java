/*
 * Binds a multi-line text field and reports each edit through listener as a plain String. The
 * binding flag is raised while bind writes the box, so text set from the attribute is not reported
 * back as an edit; only later typing reaches the listener.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholder;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.model.Attribute;

/** A multi-line form field (a description): the attribute's name and its text (the attribute's hint). */
public class DescriptionViewHolder extends RecyclerView.ViewHolder {
    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    public TextChangeListener listener;
    private final TextView nameView;
    private final EditText editText;
    /**
     * True only while bind runs.
     */
    private boolean binding;

    public DescriptionViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_field, parent, false));
        nameView = itemView.findViewById(R.id.field_name);
        editText = itemView.findViewById(R.id.field_value);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // At least four lines tall even when empty, so the box has room for a description.
        editText.setMinLines(4);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, such as a keystroke or a paste, with the whole current
                // text; with a null listener the change is dropped.
                if (!binding && listener != null) listener.onTextChanged(s.toString());
            }
        });
    }

    public void bind(Attribute attribute) {
        binding = true;
        nameView.setText(TextFieldViewHolder.label(attribute));
        // The description becomes the grey hint, shown only while the box is empty; the
        // attribute's hint field becomes the text itself.
        editText.setHint(attribute.description);
        editText.setText(attribute.hint);
        binding = false;
    }
}
