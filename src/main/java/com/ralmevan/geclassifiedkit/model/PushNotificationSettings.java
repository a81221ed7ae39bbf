package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

/** The account's push notification switches. */
public class PushNotificationSettings {

    @SerializedName("is_chat_on")            public boolean chatOn;
    @SerializedName("is_announcement_on")    public boolean announcementOn;
    @SerializedName("is_favorite_change_on") public boolean favoriteChangeOn;
    @SerializedName("is_new_follower_on")    public boolean newFollowerOn;
    @SerializedName("is_new_review_on")      public boolean newReviewOn;
    @SerializedName("is_new_reply_on")       public boolean newReplyOn;
    @SerializedName("is_new_like_on")        public boolean newLikeOn;
}
