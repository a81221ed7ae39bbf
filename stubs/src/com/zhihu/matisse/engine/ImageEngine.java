// Stand-in for Matisse (see Matisse.java): how the picker loads an image into a grid cell; the app gives its own.
package com.zhihu.matisse.engine;

import android.net.Uri;
import android.widget.ImageView;

/**
 * Matisse's interface has more methods, other signatures.
 */
public interface ImageEngine {
    /** Shows the image at uri in imageView, cropped to a square of size pixels. */
    void loadThumbnail(ImageView imageView, Uri uri, int size);
}
