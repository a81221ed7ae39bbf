/*
 * Gson maps both fields by their SerializedName keys; date is a java.util.Date, so its JSON text
 * follows the date setting of whichever Gson instance reads or writes it.
 */
package com.ralmevan.geappkit.webchatkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A listing viewing message's content (its JSON text): what is to be viewed, and the day.
 */
public final class ListingViewing {
  @SerializedName("description")
  private String description;
  @SerializedName("date")
  private Date date;

  public ListingViewing(String description, Date date) {
    this.description = description;
    this.date = date;
  }

  public String getDescription() {
    return description;
  }

  public Date getDate() {
    return date;
  }
}
