/*
 * A named place with an address and coordinates, built empty for Gson, from explicit values, or
 * copied from a PlaceSource.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * A model class representing the Location.
 */

public class Location {

	@SerializedName("latitude")
	public double latitude;

	@SerializedName("longitude")
	public double longitude;

	@SerializedName("name")
	public String  name;

	@SerializedName("address")
	public String  address;

	public Location() {}

	public Location(String name, String address, double latitude, double longitude) {
		this.name = name;
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Copies the four values through the getters, so place must be non-null or this throws
	 * NullPointerException.
	 */
	public Location(PlaceSource place) {
		this.name = place.getName();
		this.address = place.getAddress();
		this.latitude = place.getLatitude();
		this.longitude = place.getLongitude();
	}
}
