/*
 * Chat image helpers: encode a bitmap as JPEG bytes, load an image URI scaled by BitmapUtil to a
 * 1280 limit, and turn a JSON thumbnail reply into a bitmap. The two loaders report failure as
 * null rather than by throwing.
 */
package com.ralmevan.geappkit.webchatkit.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.ralmevan.geappkit.appkit.app.AppInfo;
import com.ralmevan.geappkit.image.BitmapUtil;
import com.ralmevan.geappkit.webchatkit.response.ImageResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class BitmapUtils {
  public static byte[] toJpegBytes(Bitmap bitmap) {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    // Quality 50 out of 100 trades image detail for a smaller byte array.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
    return outputStream.toByteArray();
  }

  public static Bitmap loadScaledBitmap(Uri image) {
    int maxWidth = 1280;
    Bitmap scaled = null;
    try {
      scaled = BitmapUtil.loadScaledBitmap(image, maxWidth);
    } catch (IOException e) {}
    return scaled;
  }

  public static Bitmap decodeBase64Image(String json) {
    ImageResponse response = ImageResponse.fromJson(json);
    // A reply that does not parse, or that has no thumbnail, yields null before any decoding.
    if (response == null || TextUtils.isEmpty(response.thumbnail)) {
      return null;
    }

    // The 1280 pixel budget is divided by the display density and truncated to an int, e.g. at
    // density 2.0 the thumbnail is scaled to 640.
    int thumbnailSize = 1280;
    final byte[] imageBytes = Base64.decode(response.thumbnail, Base64.DEFAULT);
    if (imageBytes.length > 0) {
      Bitmap thumbnail = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
      Bitmap scaledThumbnail =
          BitmapUtil.scaleBitmap(thumbnail, Math.round((int)(thumbnailSize/AppInfo.getInstance().context.getResources().getDisplayMetrics().density)));
      return scaledThumbnail;
    }
    return null;
  }
}
