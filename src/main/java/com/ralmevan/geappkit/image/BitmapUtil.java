package com.ralmevan.geappkit.image;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralmevan.geappkit.appkit.app.AppInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utilities for working with Bitmap.
 */
public final class BitmapUtil {
    /**
     * Scales bitmap maintaining aspect ratio.
     * @param input Bitmap to be scaled.
     * @param size Length of longer side of resulting image.
     * @return input bitmap, scaled.
     */
    public static Bitmap scaleBitmap(Bitmap input, int size) {
        int width = input.getWidth();
        int height = input.getHeight();
        // Example: 400x300 with size 200 gives 200x150, and 300x400 gives 150x200. A square image
        // takes the else branch and becomes size x size.
        float aspect = (float) width / (float) height;
        int scaledWidth;
        int scaledHeight;
        if (width > height) {
            scaledWidth = size;
            scaledHeight = Math.round((float) size / aspect);
        } else {
            // Dividing by 1/aspect equals multiplying: 200 * 0.75 = 150.
            scaledWidth = Math.round((float) size / (1.0f / aspect));
            scaledHeight = size;
        }
        return Bitmap.createScaledBitmap(input, scaledWidth, scaledHeight, true);
    }

    /**
     * Loads bitmap scaled down to a given size.
     * @param bitmapUri URI to a bitmap.
     * @param maxSize Maximum size of bitmap side.
     * @return loaded bitmap
     * @throws IOException If the bitmap can't be read.
     */
    public static Bitmap loadScaledBitmap(Uri bitmapUri, int maxSize) throws IOException {
        //  First decode with inJustDecodeBounds = true to check dimensions
        InputStream input = AppInfo.getInstance().application.getContentResolver().openInputStream(
                bitmapUri);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions into options. It consumes the stream, which is why
        // the stream is reopened further down.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, options);
        input.close();

        Cursor cursor = AppInfo.getInstance().application.getContentResolver().query(bitmapUri,
                new String[] {
                        MediaStore.Images.ImageColumns.ORIENTATION
                }, null, null, null);
        int rotation;
        // With no cursor (a file URI, or a provider without the column), no orientation row, or
        // more than one, rotation is -1, which skips both the swap and the rotation.
        if (cursor == null || cursor.getCount() != 1) {
            rotation = -1;
        } else {
            cursor.moveToFirst();
            rotation = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }

        int width;
        int height;
        if (rotation == 90 || rotation == 270) {
            //  we have to swap width and height, because photo is rotated
            width = options.outHeight;
            height = options.outWidth;
        } else {
            width = options.outWidth;
            height = options.outHeight;
        }

        input = AppInfo.getInstance().application.getContentResolver().openInputStream(bitmapUri);
        Bitmap bmp;
        if (width > maxSize || height > maxSize) {
            float scaleX = width / (float) maxSize;
            float scaleY = height / (float) maxSize;
            float scale = Math.max(scaleX, scaleY);

            options = new BitmapFactory.Options();
            // The decoder takes a power of two, so the factor is the next one up: a 3000 px side
            // with maxSize 1024 gives 2.93, then 4, so the decoded side is 750 px.
            options.inSampleSize = Integer.highestOneBit((int) Math.ceil(scale) - 1) << 1;

            bmp = BitmapFactory.decodeStream(input, null, options);
        } else {
            bmp = BitmapFactory.decodeStream(input);
        }
        input.close();

        //  rotate bitmap if needed
        if (rotation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }

        return bmp;
    }
}
