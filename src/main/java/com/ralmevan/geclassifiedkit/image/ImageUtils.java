/*
 * Two static helpers. loadBitmap reads a content URI twice, first for its size only and then for a
 * subsampled bitmap, and compress encodes a bitmap as JPEG for upload.
 */
package com.ralmevan.geclassifiedkit.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ralmevan.geappkit.appkit.app.AppInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Photos picked on the device: read for showing, and turned into the JPEG bytes that are uploaded. */
public final class ImageUtils {
    /** The longest side a picked photo keeps, in pixels. */
    private static final int MAX_SIZE = 1280;

    private ImageUtils() {
    }

    /** The image at uri, scaled down by a power of two until its longer side fits MAX_SIZE; null if it can't be read. */
    public static Bitmap loadBitmap(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds the first pass fills outWidth and outHeight without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            try (InputStream input = AppInfo.getInstance().application.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(input, null, options);
            }
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIZE) sample *= 2;
            // Fresh options turn inJustDecodeBounds off, so the second pass returns pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try (InputStream input = AppInfo.getInstance().application.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /** The bitmap as JPEG bytes. */
    public static byte[] compress(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality 85 of 100 gives up some detail for smaller uploads. The whole JPEG is held in
        // memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
        return output.toByteArray();
    }
}
