/*
 * A listing image mapped from JSON; two images count as equal when their private ids match,
 * whatever their URLs.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * A model class representing the ListingImage.
 */

public class ListingImage {

	@SerializedName("id")
	private int id;

	@SerializedName("image_url")
	public String imageUrl;

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof ListingImage))
			return super.equals(obj);
		ListingImage otherImage = (ListingImage) obj;
		return otherImage.id == id;
	}
}
