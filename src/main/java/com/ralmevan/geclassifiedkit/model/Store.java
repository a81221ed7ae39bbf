package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

/** A store (a place with an address) picked for a listing. */
public class Store {

    @SerializedName("name")              public String name;
    @SerializedName("address")           public String address;
    @SerializedName("latitude")          public double latitude;
    @SerializedName("longitude")         public double longitude;
}
