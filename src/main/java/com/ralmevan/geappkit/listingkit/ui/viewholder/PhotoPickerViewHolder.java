/*
 * Lays out eight photo slots in a horizontal inner RecyclerView whose adapter reads the public
 * images list at bind time. Slot i shows images[i] when it exists and stays blank otherwise; the
 * slot count never changes with the list. Changing images does not redraw the slots by itself, so
 * the caller must notify recyclerView's adapter afterwards. Taps go to listener with the slot's
 * adapter position.
 */
package com.ralmevan.geappkit.listingkit.ui.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmevan.geappkit.R;
import com.ralmevan.geappkit.listingkit.draft.PendingImage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The form's photo row: an add button and eight slots in a row. A slot shows the photo at its index (picked, so a
 * bitmap, or already on the server, so loaded from its URL) with a remove button, or stands empty.
 */
public class PhotoPickerViewHolder extends RecyclerView.ViewHolder {
    public interface Listener {
        void onAddClick();

        /** A tap on slot index, empty or not. */
        void onEmptySlotClick(int index);

        void onRemoveClick(int index);
    }

    private static final int SLOTS = 8;

    /**
     * Index-aligned with the slots; entries past the eighth are never shown.
     */
    public ArrayList<PendingImage> images = new ArrayList<>();
    public final RecyclerView recyclerView;
    public Listener listener;

    public PhotoPickerViewHolder(LayoutInflater inflater, ViewGroup parent, Context context) {
        super(inflater.inflate(R.layout.listingkit_photo_picker, parent, false));
        itemView.findViewById(R.id.add_photo_button).setOnClickListener(v -> {
            if (listener != null) listener.onAddClick();
        });
        recyclerView = itemView.findViewById(R.id.photo_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int type) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.listingkit_photo_slot, group, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder slot, int position) {
                // A position past the list's end means an empty slot: with three images, slots 3
                // to 7 are blank.
                PendingImage image = position < images.size() ? images.get(position) : null;
                ImageView imageView = slot.itemView.findViewById(R.id.photo_image_view);
                View removeButton = slot.itemView.findViewById(R.id.photo_remove_button);
                // A recycled slot may still be loading the photo it showed before.
                Picasso.get().cancelRequest(imageView);
                if (image == null) {
                    imageView.setImageDrawable(null);
                } else if (image.bitmap != null) {
                    imageView.setImageBitmap(image.bitmap);
                } else if (image.image != null) {
                    Picasso.get().load(image.image.imageUrl).placeholder(R.drawable.placeholder).into(imageView);
                }
                // Only a filled slot offers removal.
                removeButton.setVisibility(image == null ? View.GONE : View.VISIBLE);
                slot.itemView.setOnClickListener(v -> {
                    // The position is read when the tap happens rather than captured at bind, so
                    // it follows the slot if items move.
                    if (listener != null) listener.onEmptySlotClick(slot.getAdapterPosition());
                });
                removeButton.setOnClickListener(v -> {
                    if (listener != null) listener.onRemoveClick(slot.getAdapterPosition());
                });
            }

            @Override
            public int getItemCount() {
                return SLOTS;
            }
        });
    }
}
