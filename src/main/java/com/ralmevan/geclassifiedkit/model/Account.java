/*
 * Gson model of the account JSON. It has public fields for counts, flags and the nested Details
 * and Profile, plus four verification flags that are kept private and exposed through read-only
 * getters.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in account, as /api/v2/me/ and the auth endpoints return it. A new Account (id 0) is
 * the logged-out account.
 */
public class Account {

    /**
     * Zero when the key is absent from the JSON, since Gson leaves primitives at their defaults.
     */
    @SerializedName("id")                public int id;
    @SerializedName("username")          public String username;
    @SerializedName("email")             public String email;
    @SerializedName("is_admin")          public boolean isAdmin;
    @SerializedName("following_count")   public int followingCount;
    @SerializedName("unread_count")      public int unreadCount;
    @SerializedName("city_id")           public int cityId;
    @SerializedName("community_unread_count") public int communityUnreadCount;
    @SerializedName("show_menu")         public boolean showMenu;
    @SerializedName("details")           public Details details;
    @SerializedName("profile")           public Profile profile;
    /**
     * Gson fills private fields by reflection, so these still load from JSON while callers can
     * only read them.
     */
    @SerializedName("email_verified")    private boolean emailVerified;
    @SerializedName("phone_verified")    private boolean phoneVerified;
    @SerializedName("social_verified")   private boolean socialVerified;
    @SerializedName("identity_verified") private boolean identityVerified;

    /** The account's chat token and home city. */
    public static class Details {
        @SerializedName("token")         public String token;
        @SerializedName("city")          public City city;
    }

    /**
     * Each verification flag is false when the reply leaves it out.
     */
    public final boolean isEmailVerified() {
        return emailVerified;
    }

    public final boolean isPhoneVerified() {
        return phoneVerified;
    }

    public final boolean isSocialVerified() {
        return socialVerified;
    }

    public final boolean isIdentityVerified() {
        return identityVerified;
    }
}
