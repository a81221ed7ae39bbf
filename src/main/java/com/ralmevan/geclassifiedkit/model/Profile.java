/*
 * Gson model of a profile: a name, an avatar, three flags that default to false, and a nested
 * region.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

/** A user's profile (the "profile" object of users and the account). */
public class Profile {

    @SerializedName("name")              public String name;
    @SerializedName("avatar_url")        public String avatarUrl;
    @SerializedName("active")            public boolean active;
    @SerializedName("visible")           public boolean visible;
    @SerializedName("verified")          public boolean verified;
    @SerializedName("region")            public Region region;

    /**
     * The phone region is found at profile.region.country.regionCode, and any link on that path
     * may be null.
     */
    public static class Region {
        @SerializedName("country")       public Country country;
    }
}
