/*
 * Gson maps each field to and from JSON by its SerializedName key. The constructor sets all three
 * and there is no setter, so an instance keeps them; price is a double, so it can hold fractions
 * such as 12.5.
 */
package com.ralmevan.geappkit.webchatkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * A listing offer message's content (its JSON text): what the offer is for and the price offered.
 */
public final class ListingOffer {
  @SerializedName("description")
  private String description;
  @SerializedName("price")
  private double price;
  @SerializedName("currency_symbol")
  private String currencySymbol;

  public ListingOffer(String description, double price, String currencySymbol) {
    this.description = description;
    this.price = price;
    this.currencySymbol = currencySymbol;
  }

  public String getDescription() {
    return description;
  }

  public double getPrice() {
    return price;
  }

  public String getCurrencySymbol() {
    return currencySymbol;
  }
}
