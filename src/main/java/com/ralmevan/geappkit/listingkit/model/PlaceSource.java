package com.ralmevan.geappkit.listingkit.model;

/** A model with a place that a Location can be made from. */
public interface PlaceSource {
    String getName();

    String getAddress();

    double getLatitude();

    double getLongitude();
}
