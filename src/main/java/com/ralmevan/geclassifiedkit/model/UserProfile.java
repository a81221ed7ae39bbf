/*
 * A user record for listings and chat, filled either by parsing JSON with a Date adapter or by
 * copying from a UserDetail. It answers the ListingUser and UserContent getters, and its
 * profile-based values fall back to null or false when no profile is present.
 */
package com.ralmevan.geclassifiedkit.model;

import com.ralmevan.geappkit.json.adapter.DateJsonAdapter;
import com.ralmevan.geappkit.listingkit.model.ListingUser;
import com.ralmevan.geappkit.webchatkit.response.UserContent;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class UserProfile implements ListingUser, UserContent {

    /**
     * Starts as v1 under either constructor, and Gson parsing keeps that value when the JSON has
     * no version key.
     */
    @SerializedName("version") private String version = "v1";          // version number

    @SerializedName("id")            public int id;
    @SerializedName("username")      public String username;
    @SerializedName("first_name")    private String firstName;
    @SerializedName("last_name")     private String lastName;
    @SerializedName("date_joined")   public Date dateJoined;
    @SerializedName("profile")       public Profile profile;
    @SerializedName("avatar")        public Avatar avatar;
    @SerializedName("nickname")      public String nickname;
    @SerializedName("verified")      public boolean verified;
    @SerializedName("staff")         public boolean staff;

    /** The user's picture (the "avatar" object). */
    public static class Avatar {
        @SerializedName("url")       public String url;
    }

    public UserProfile() {
    }

    /**
     * Copies only the id, names, join date and profile; avatar, nickname, verified and staff keep
     * their defaults, and the profile object is shared with the source rather than copied.
     */
    public UserProfile(UserDetail user) {
        this.id = user.id;
        this.username = user.username;
        this.firstName = user.firstName;
        this.lastName = user.lastName;
        this.dateJoined = user.dateJoined;
        this.profile = user.profile;
    }

    @Override
    public final String getUsername() {
        return username;
    }

    @Override
    public final Date getDateJoined() {
        return dateJoined;
    }

    @Override
    public final String getProfileName() {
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

    public static UserProfile fromJson(String jsonString) {
        // Builds a new Gson on each call, with DateJsonAdapter applied to every Date field such as
        // date_joined; a malformed string makes Gson throw its parse exception.
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateJsonAdapter())
                .create().fromJson(jsonString, UserProfile.class);
    }

}
