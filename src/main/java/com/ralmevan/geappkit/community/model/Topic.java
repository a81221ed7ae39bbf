package com.ralmevan.geappkit.community.model;

import com.ralmevan.geappkit.node.model.Node;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/** A forum topic as lists show it. */
public class Topic {

    @SerializedName("id")                public int id;
    @SerializedName("title")             public String title;
    @SerializedName("user")              public CommunityUser user;
    @SerializedName("node")              public Node node;
    @SerializedName("node_id")           public int nodeId;
    @SerializedName("created_at")        public Date createdAt;
    @SerializedName("reply_count")       public int replyCount;
    @SerializedName("last_reply_user")   public CommunityUser lastReplyUser;
    @SerializedName("last_replied_at")   public Date lastRepliedAt;

    public int getId() {
        return id;
    }

    public CommunityUser getUser() {
        return user;
    }

    public Node getNode() {
        return node;
    }
}
