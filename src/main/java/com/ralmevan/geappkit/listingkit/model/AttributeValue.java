/*
 * Holds what was entered for one attribute, with separate slots for text, integer, boolean, date
 * and selected options, all mapped by Gson from the named keys.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * A model class representing the AttributeValue.
 */

public final class AttributeValue {

	@SerializedName("attribute")
	public Attribute attribute;

	@SerializedName("value")
	public String value;

	@SerializedName("integer_value")
	public int integerValue;

	@SerializedName("boolean_value")
	public boolean booleanValue;

	@SerializedName("date_value")
	public Date dateValue;

	@SerializedName("options")
	public List<SelectedOption> options;
}
