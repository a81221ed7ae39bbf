package com.ralmevan.geappkit.listingkit.model;

/** The user who posted a listing. */
public interface ListingUser extends ProfileInfo {
}
