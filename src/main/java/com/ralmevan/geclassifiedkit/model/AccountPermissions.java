/*
 * Two flags that Gson reads from the post and manage keys. Both are false when absent.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

/** What the account may do: post listings, manage them. */
public class AccountPermissions {

    @SerializedName("post")              public boolean post;
    @SerializedName("manage")            public boolean manage;
}
