package com.ralmevan.geappkit.listingkit.model;

/** A user the viewer can follow, with the follow counts. */
public interface FollowableUser {
    boolean isFollowing();

    int getFollowingCount();

    int getFollowerCount();
}
