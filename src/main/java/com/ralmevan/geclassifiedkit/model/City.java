/*
 * Gson model of a city, its id and display name, as nested in account details and listings.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

public class City {

    @SerializedName("id")                public int id;
    @SerializedName("name")              public String name;
}
