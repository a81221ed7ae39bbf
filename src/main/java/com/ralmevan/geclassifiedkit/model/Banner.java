/*
 * Gson model of a home banner: its image and four possible targets, each null when the reply omits
 * it.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

/** A home-screen banner; type (BannerType) says which of link, user, classified or category it opens. */
public class Banner {

    @SerializedName("id")                public int id;
    @SerializedName("image_url")         public String imageUrl;
    /**
     * Compare it with BannerType.mValue. Gson reads a raw int, so an unknown number matches no
     * constant.
     */
    @SerializedName("type")              public int type;
    @SerializedName("link")              public String link;
    @SerializedName("user")              public UserProfile user;
    @SerializedName("classified")        public ClassifiedItem classified;
    @SerializedName("category")          public Category category;
}
