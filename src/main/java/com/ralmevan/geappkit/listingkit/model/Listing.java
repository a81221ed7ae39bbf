package com.ralmevan.geappkit.listingkit.model;

import java.util.Date;

/** What a listing's header and text rows show. */
public interface Listing {
    String getTitle();

    int getPrice();

    String getPriceUnit();

    String getCurrencySymbol();

    Date getCreatedAt();

    int getViewCount();

    String getDescription();

    String getCategoryName();

    String getAddress();
}
