package com.ralmevan.geappkit.community.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/** A forum notification; type (NotificationType) says what happened to the topic or reply. */
public class CommunityNotification {

    @SerializedName("id")                public int id;
    @SerializedName("type")              public int type;
    @SerializedName("message")           public String message;
    @SerializedName("can_reply")         public boolean canReply;
    @SerializedName("time")              public Date time;
    @SerializedName("topic")             public Topic topic;
    @SerializedName("reply")             public Reply reply;
    @SerializedName("user")              public CommunityUser user;
}
