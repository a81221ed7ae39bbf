/*
 * Gson-mapped user record, where each annotated field binds the JSON key named in its annotation.
 */
package com.ralmevan.geappkit.webchatkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class User {
  @SerializedName("id")
  public int userId;
  @SerializedName("username")
  public String username;
  @SerializedName("avatar")
  public String avatar;
  @SerializedName("blocking")
  public boolean blocking;
  @SerializedName("reviewing")
  public boolean reviewing;
  @SerializedName("date_joined")
  public Date dateJoined;
  @SerializedName("updated")
  public Date updated;
  @SerializedName("from_user")
  public boolean fromUser;
  @SerializedName("synced")
  public boolean synced;
  /** The seller's badges and display name, as a listing's detail gives them (ClassifiedActivity). */
  public boolean verified;
  /**
   * Like verified, staff and nickname have no SerializedName, so Gson fills them only from JSON
   * keys that match the field names exactly.
   */
  public boolean staff;
  public String nickname;
}
