/*
 * A user as returned by the API, filled by Gson using the SerializedName keys and exposed to the
 * listing kit through the ListingUserDetail getters. Profile-based answers fall back to null or
 * false when no profile object is present.
 */
package com.ralmevan.geclassifiedkit.model;

import com.ralmevan.geappkit.listingkit.model.ListingUserDetail;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class UserDetail implements ListingUserDetail {

    @SerializedName("id")                public int id;
    @SerializedName("username")          public String username;
    /**
     * These fields are package-private, which lets UserProfile's constructor in this package copy
     * them.
     */
    @SerializedName("first_name")        String firstName;
    @SerializedName("last_name")         String lastName;
    @SerializedName("date_joined")       public Date dateJoined;
    @SerializedName("profile")           public Profile profile;
    @SerializedName("following_status")  public boolean followingStatus;
    @SerializedName("follower_count")    public int followerCount;
    @SerializedName("blocking_status")   public boolean blockingStatus;
    @SerializedName("reviewing_status")  public boolean reviewingStatus;
    /**
     * These private fields are reachable only through the getters below, which return them
     * unchanged.
     */
    @SerializedName("is_admin")          private boolean admin;
    @SerializedName("rating")            private float rating;
    @SerializedName("review_count")      private int reviewCount;
    @SerializedName("following_count")   private int followingCount;

    @Override
    public final String getUsername() {
        return username;
    }

    @Override
    public final Date getDateJoined() {
        return dateJoined;
    }

    @Override
    public final boolean isAdmin() {
        return admin;
    }

    @Override
    public final float getRating() {
        return rating;
    }

    @Override
    public final int getReviewCount() {
        return reviewCount;
    }

    @Override
    public final boolean isFollowing() {
        // isFollowing reports following_status, while getFollowingCount reports the separate
        // following_count.
        return followingStatus;
    }

    @Override
    public final int getFollowingCount() {
        return followingCount;
    }

    @Override
    public final int getFollowerCount() {
        return followerCount;
    }

    @Override
    public final String getProfileName() {
        // Each profile getter guards against a missing profile, returning null for the name and
        // false for active, visible and verified.
        if (profile != null) {
            return profile.name;
        } else {
            return null;
        }
    }

    @Override
    public final boolean isProfileActive() {
        if (profile != null) {
            return profile.active;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isProfileVisible() {
        if (profile != null) {
            return profile.visible;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isProfileVerified() {
        if (profile != null) {
            return profile.verified;
        } else {
            return false;
        }
    }


}
