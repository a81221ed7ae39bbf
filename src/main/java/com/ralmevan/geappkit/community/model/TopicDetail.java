package com.ralmevan.geappkit.community.model;

import com.google.gson.annotations.SerializedName;

/** A topic with its text and counts, as the topic screen shows it. */
public class TopicDetail extends Topic {

    @SerializedName("content")           public String content;
    @SerializedName("favorited")         public boolean favorited;
    @SerializedName("like_count")        public int likeCount;
    @SerializedName("favorite_count")    public int favoriteCount;
    @SerializedName("view_count")        public int viewCount;
}
