/*
 * Gson model of one listing in full. It also serves the shared listing and map views through the
 * Listing and PlaceSource getters, which just return fields. Screens keep one instance and refresh
 * it in place: update copies another instance's fields, updateStatus changes only the status pair,
 * and setFavorited sets the favorite flag. formatPhoneNumber turns the stored international number
 * into the national digits the edit form expects.
 */
package com.ralmevan.geclassifiedkit.model;

import android.text.TextUtils;

import com.ralmevan.geappkit.listingkit.model.AttributeValueGroup;
import com.ralmevan.geappkit.listingkit.model.Listing;
import com.ralmevan.geappkit.listingkit.model.ListingImage;
import com.ralmevan.geappkit.listingkit.model.PlaceSource;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

/** A classified with everything its detail screen and its edit form show. */
public class ClassifiedDetail implements Listing, PlaceSource {

    @SerializedName("id")                  public int id;
    /**
     * Kept in step with statusText by updateStatus, which sets both together.
     */
    @SerializedName("status")              public int status;
    @SerializedName("status_text")         public String statusText;
    @SerializedName("title")               public String title;
    @SerializedName("description")         public String description;
    /**
     * An int, so Gson fails on a fractional price in the JSON.
     */
    @SerializedName("price")               public int price;
    @SerializedName("price_unit")          public String priceUnit;
    /** The currency symbol the price is shown with, e.g. "RM". */
    @SerializedName("currency")            public String currency;
    /**
     * formatPhoneNumber reads this as an international number.
     */
    @SerializedName("phone")               public String phone;
    @SerializedName("place_id")            public String placeId;
    @SerializedName("place_name")          public String placeName;
    @SerializedName("address")             public String address;
    /**
     * Both coordinates are 0.0 when the reply omits them, and getLatitude and getLongitude pass
     * that on unchanged.
     */
    @SerializedName("latitude")            public double latitude;
    @SerializedName("longitude")           public double longitude;
    @SerializedName("postal_code")         public String postalCode;
    /**
     * Stays null when the reply omits it, and ClassifiedItem.update checks for that before it
     * takes the first image.
     */
    @SerializedName("images")              public List<ListingImage> images;
    @SerializedName("category")            public Category category;
    /** The listing's city: the edit form loads its attributes for this city. */
    @SerializedName("city")                public City city;
    @SerializedName("user")                public UserProfile user;
    @SerializedName("attribute_groups")    public List<AttributeValueGroup> attributeGroups;
    @SerializedName("created_at")          public Date createdAt;
    @SerializedName("view_count")          public int viewCount;
    /**
     * setFavorited changes only this local flag. Nothing here sends it to the server.
     */
    @SerializedName("favorited")           public boolean favorited;
    @SerializedName("has_finish_action")   public boolean hasFinishAction;
    @SerializedName("finish_action_title") public String finishActionTitle;
    @SerializedName("share_text")          public String shareText;

    public final void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    public final void updateStatus(int status, String statusText) {
        this.status = status;
        this.statusText = statusText;
    }

    /** Takes every field of a freshly loaded or saved copy of this classified. */
    public final void update(ClassifiedDetail other) {
        // Lists and nested objects are shared with other by reference, not copied, so changing one
        // afterwards changes both.
        id = other.id;
        // Goes through updateStatus so that both status fields change as one.
        updateStatus(other.status, other.statusText);
        title = other.title;
        description = other.description;
        price = other.price;
        priceUnit = other.priceUnit;
        currency = other.currency;
        phone = other.phone;
        placeId = other.placeId;
        placeName = other.placeName;
        address = other.address;
        latitude = other.latitude;
        longitude = other.longitude;
        postalCode = other.postalCode;
        images = other.images;
        category = other.category;
        city = other.city;
        user = other.user;
        attributeGroups = other.attributeGroups;
        createdAt = other.createdAt;
        viewCount = other.viewCount;
        favorited = other.favorited;
        hasFinishAction = other.hasFinishAction;
        finishActionTitle = other.finishActionTitle;
        shareText = other.shareText;
    }

    /**
     * The phone number without its country prefix, as the edit form shows it ("+60 123456789"
     * gives "123456789"). A number that does not parse is returned as it is.
     */
    public final String formatPhoneNumber(PhoneNumberUtil util) {
        // Null and empty both give "" rather than null.
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        try {
            // With a null default region, parse accepts only numbers that start with + and a
            // country code. For "+60 12-345 6789", getNationalNumber gives 123456789.
            return Long.toString(util.parse(phone, null).getNationalNumber());
        } catch (NumberParseException e) {
            // A local number without +, or any other text that does not parse, comes back
            // unchanged.
            return phone;
        }
    }

    // Listing

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final int getPrice() {
        return price;
    }

    @Override
    public final String getPriceUnit() {
        return priceUnit;
    }

    @Override
    public final String getCurrencySymbol() {
        return currency;
    }

    @Override
    public final Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public final int getViewCount() {
        return viewCount;
    }

    @Override
    public final String getDescription() {
        return description;
    }

    @Override
    public final String getCategoryName() {
        // Returns null instead of throwing when the reply has no category.
        return category != null ? category.name : null;
    }

    @Override
    public final String getAddress() {
        return address;
    }

    // PlaceSource

    @Override
    public final String getName() {
        // PlaceSource's name is the place name, not the listing title.
        return placeName;
    }

    @Override
    public final double getLatitude() {
        return latitude;
    }

    @Override
    public final double getLongitude() {
        return longitude;
    }
}
