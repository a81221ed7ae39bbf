/*
 * Gson model of a country, nested under Profile.Region and holding only its region code.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

public class Country {

    /** ISO 3166 region code, e.g. "MY"; it gives the phone country code. */
    @SerializedName("region_code")       public String regionCode;
}
