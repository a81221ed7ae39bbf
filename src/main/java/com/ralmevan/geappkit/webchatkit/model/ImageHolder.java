/*
 * Mutable box holding one bitmap, which is null until assigned.
 */
package com.ralmevan.geappkit.webchatkit.model;

import android.graphics.Bitmap;

public final class ImageHolder {
  public Bitmap bitmap;
}
