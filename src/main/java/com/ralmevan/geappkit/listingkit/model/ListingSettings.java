/*
 * Settings for the listing form, read by Gson: the attribute groups to show, the currency symbol
 * and whether phone verification is on.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A model class representing the ListingSettings.
 */

public class ListingSettings {

	@SerializedName("attribute_groups")
	public List<AttributeGroup> attributeGroups;

	@SerializedName("currency_symbol")
	public String currencySymbol;

	@SerializedName("phone_verify")
	public boolean phoneVerify;
}
