/*
 * Gson model of a listing row, also sent as a chat message's JSON through ListingContent. It is
 * filled either from JSON, by fromJson with the API's date adapter, or from a ClassifiedDetail
 * through update, which derives the thumbnail and the user id.
 */
package com.ralmevan.geclassifiedkit.model;

import com.ralmevan.geappkit.json.adapter.DateJsonAdapter;
import com.ralmevan.geappkit.webchatkit.response.ListingContent;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/** A classified as a list row shows it; the detail screen loads the ClassifiedDetail. */
public class ClassifiedItem implements ListingContent {

    @SerializedName("id")                public int id;
    @SerializedName("title")             public String title;
    @SerializedName("price")             public int price;
    @SerializedName("currency")          public String currency;
    @SerializedName("image_url")         public String imageUrl;
    @SerializedName("status")            public int status;
    @SerializedName("status_text")       public String statusText;
    @SerializedName("created_at")        public Date createdAt;
    @SerializedName("user")              public UserProfile user;
    @SerializedName("user_id")           public int userId;

    public ClassifiedItem() {
    }

    /**
     * Copies the detail at once, so a row built from it shows the same state.
     */
    public ClassifiedItem(ClassifiedDetail detail) {
        update(detail);
    }

    /** Takes the row's fields from a freshly loaded or edited detail. */
    public final void update(ClassifiedDetail detail) {
        id = detail.id;
        title = detail.title;
        price = detail.price;
        currency = detail.currency;
        // The first image is the thumbnail. An empty or null list gives null.
        imageUrl = detail.images != null && !detail.images.isEmpty() ? detail.images.get(0).imageUrl : null;
        createdAt = detail.createdAt;
        user = detail.user;
        // Without a user, the id falls back to 0.
        userId = detail.user != null ? detail.user.id : 0;
        updateStatus(detail.status, detail.statusText);
    }

    /**
     * Sets both status fields together, as ClassifiedDetail.updateStatus does.
     */
    public final void updateStatus(int status, String statusText) {
        this.status = status;
        this.statusText = statusText;
    }

    /** Parses a classified sent as a chat message's text; dates in the API's format. */
    public static ClassifiedItem fromJson(String jsonString) {
        // Builds a new Gson on each call, with DateJsonAdapter for Date fields only. Everything
        // else uses Gson's defaults.
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateJsonAdapter())
                .create().fromJson(jsonString, ClassifiedItem.class);
    }
}
