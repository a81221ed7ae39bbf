/*
 * Gson model of one notification: its text and time, plus a link and three optional targets, each
 * null when absent.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/** An account notification; type (NotificationType) says which of the objects it points at. */
public class Notification {

    @SerializedName("id")                public int id;
    @SerializedName("text")              public String text;
    @SerializedName("created_at")        public Date createdAt;
    /**
     * Compare it with NotificationType.mValue. An unknown number matches no constant.
     */
    @SerializedName("type")              public int type;
    @SerializedName("url")               public String url;
    @SerializedName("user")              public UserProfile user;
    @SerializedName("classified")        public ClassifiedItem classified;
    @SerializedName("category")          public Category category;
}
