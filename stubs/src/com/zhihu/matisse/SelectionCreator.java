// Stand-in for Matisse (see Matisse.java): what the next picker shows, and the device's images that match it.
package com.zhihu.matisse;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zhihu.matisse.engine.ImageEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class SelectionCreator {
    public Set<MimeType> mimeTypes = EnumSet.allOf(MimeType.class);
    /** The picker's theme (0: the app's). */
    public int themeId;
    /** Whether the picks are numbered in the order they were made. */
    public boolean countable;
    public int maxSelectable = 1;
    /**
     * Null until set, whereas Matisse's spec defaults to a Glide-backed engine.
     */
    public ImageEngine imageEngine;

    SelectionCreator() {
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    public SelectionCreator theme(int themeId) {
        this.themeId = themeId;
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        this.countable = countable;
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        // No range check here; Matisse throws IllegalArgumentException below one.
        this.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        this.imageEngine = imageEngine;
        return this;
    }

    /** The content URIs of the device's images of the chosen types (MediaStore), newest first. */
    public List<Uri> queryImages(Context context) {
        // Matisse has no such method; its own picker activity queries the media store.
        List<String> types = new ArrayList<>();
        for (MimeType type : mimeTypes) types.add(type.mimeTypeName);
        String selection = MediaStore.Images.Media.MIME_TYPE + " IN ("
                + String.join(",", Collections.nCopies(types.size(), "?")) + ")";
        List<Uri> images = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, selection, types.toArray(new String[0]),
                MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
        }
        return images;
    }
}
