/*
 * Binds a one-line field, picks its keyboard from the attribute's field type and type, and reports
 * edits as a (box, text) pair. The quiet flag keeps two kinds of text from being reported: what
 * bind writes from the attribute, and anything the listener writes into the box it is handed,
 * which would otherwise re-enter afterTextChanged. The other field holders use label from here.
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
import com.ralmevan.geappkit.listingkit.model.AttributeFormFieldType;
import com.ralmevan.geappkit.listingkit.model.AttributeType;

/** A one-line form field: the attribute's name and an edit box showing its value (the attribute's hint). */
public class TextFieldViewHolder extends RecyclerView.ViewHolder {
    public interface TextChangeListener {
        void onTextChanged(EditText editText, String text);
    }

    public TextChangeListener listener;
    final TextView nameView;
    final EditText editText;
    /** Set while the box's text is set here or by the listener, so that text is not reported again. */
    boolean quiet;

    public TextFieldViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.listingkit_field, parent, false));
        nameView = itemView.findViewById(R.id.field_name);
        editText = itemView.findViewById(R.id.field_value);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (quiet || listener == null) return;
                // Raising quiet around the call means a listener that rewrites the text, for
                // example to reformat it, causes no second report and no loop.
                quiet = true;
                listener.onTextChanged(editText, s.toString());
                quiet = false;
            }
        });
    }

    /** The name, with a mark when a value is required. */
    static String label(Attribute attribute) {
        // A required "Price" is labelled "Price *"; an optional one is just "Price".
        return attribute.required ? attribute.name + " *" : attribute.name;
    }

    public void setTextSize(float size) {
        nameView.setTextSize(size);
        editText.setTextSize(size);
    }

    public void bind(Attribute attribute) {
        quiet = true;
        nameView.setText(label(attribute));
        // The integer field type wins over the phone type; any other attribute gets a plain text
        // keyboard.
        if (attribute.fieldType == AttributeFormFieldType.AttributeFormFieldTypeInteger.mValue) {
            // Set on every bind because a recycled box may still carry the previous row's input
            // type.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (attribute.type == AttributeType.AttributeTypePhoneNumber.mValue) {
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        editText.setHint(attribute.description);
        // quiet is still raised here, so this value is not reported as an edit.
        editText.setText(attribute.hint);
        quiet = false;
    }
}
