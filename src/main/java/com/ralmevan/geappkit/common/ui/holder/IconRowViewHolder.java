package com.ralmevan.geappkit.common.ui.holder;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;

/** A menu row: an icon and a label. */
public class IconRowViewHolder extends RecyclerView.ViewHolder {
    private final ImageView iconView;
    private final TextView textView;

    public IconRowViewHolder(LayoutInflater inflater, ViewGroup parent) {
        super(inflater.inflate(R.layout.icon_row_item, parent, false));
        iconView = itemView.findViewById(R.id.icon_row_icon);
        textView = itemView.findViewById(R.id.icon_row_text);
    }

    public void bind(Drawable icon, String text) {
        iconView.setImageDrawable(icon);
        textView.setText(text);
    }
}
