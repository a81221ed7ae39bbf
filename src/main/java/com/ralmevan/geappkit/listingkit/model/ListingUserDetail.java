package com.ralmevan.geappkit.listingkit.model;

/** A listing user's full record: the public view, the follow state, admin flag and rating. */
public interface ListingUserDetail extends ListingUser, FollowableUser {
    boolean isAdmin();

    float getRating();

    int getReviewCount();
}
