/*
 * Plugs Picasso into the image picker's ImageEngine, so picked images load as square thumbnails.
 */
package com.ralmevan.geclassifiedkit.engine;

import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zhihu.matisse.engine.ImageEngine;

/** The image picker's loader: the app's, Picasso. */
public class AppImageEngine implements ImageEngine {
    @Override
    public void loadThumbnail(ImageView imageView, Uri uri, int size) {
        // centerCrop needs resize first. Together they fill the size-by-size square and cut off
        // the overflow.
        Picasso.get().load(uri).resize(size, size).centerCrop().into(imageView);
    }
}
