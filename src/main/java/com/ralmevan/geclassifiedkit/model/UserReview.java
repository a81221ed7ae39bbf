package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

/** A review of a user: a rating and a text. */
public class UserReview {

    @SerializedName("id")                public int id;
    @SerializedName("rating")            public float rating;
    @SerializedName("content")           public String content;
}
