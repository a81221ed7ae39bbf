/*
 * Parses a JSON reply that carries an image id and a Base64-encoded thumbnail string.
 */
package com.ralmevan.geappkit.webchatkit.response;

import com.ralmevan.geappkit.json.adapter.DateJsonAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ImageResponse {
  @SerializedName("version")
  @SuppressWarnings("unused")
  private String version = "v1";

  @SerializedName("image_id")
  public int imageId;
  @SerializedName("thumbnail")
  public String thumbnail;

  public static ImageResponse fromJson(String json) {
    final Gson gson = new GsonBuilder()
        .registerTypeAdapter(Date.class, new DateJsonAdapter())
        .create();

    return gson.fromJson(json, ImageResponse.class);
  }
}
