package com.ralmevan.geappkit.community.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/** A reply to a topic. */
public class Reply {

    @SerializedName("id")                public int id;
    @SerializedName("topic_id")          public int topicId;
    @SerializedName("content")           public String content;
    @SerializedName("user")              public CommunityUser user;
    @SerializedName("like_count")        public int likeCount;
    @SerializedName("created_at")        public Date createdAt;
    @SerializedName("topic")             public Topic topic;
}
