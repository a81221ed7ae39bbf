/*
 * Pairs a listing image record with an in-memory Bitmap for it.
 */
package com.ralmevan.geappkit.listingkit.draft;

import android.graphics.Bitmap;

import com.ralmevan.geappkit.listingkit.model.ListingImage;

public final class PendingImage {

	public ListingImage image;

	public Bitmap bitmap;
}
