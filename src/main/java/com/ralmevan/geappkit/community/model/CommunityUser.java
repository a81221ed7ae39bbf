package com.ralmevan.geappkit.community.model;

import com.google.gson.annotations.SerializedName;

/** A forum member: the username and the profile the forum shows. */
public class CommunityUser {

    @SerializedName("id")                public int id;
    @SerializedName("username")          public String username;
    @SerializedName("profile")           public Profile profile;
    @SerializedName("topic_count")       public int topicCount;
    @SerializedName("reply_count")       public int replyCount;

    public static class Profile {
        @SerializedName("name")          public String name;
        @SerializedName("nickname")      public String nickname;
        @SerializedName("avatar_url")    public String avatarUrl;
    }
}
