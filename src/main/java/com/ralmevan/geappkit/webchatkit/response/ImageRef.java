/*
 * Gson binding of an image's id and URL from the JSON keys id and image_url.
 */
package com.ralmevan.geappkit.webchatkit.response;

import com.google.gson.annotations.SerializedName;

public class ImageRef {
  @SerializedName("id")
  public int imageId;
  @SerializedName("image_url")
  public String imageUrl;
}
