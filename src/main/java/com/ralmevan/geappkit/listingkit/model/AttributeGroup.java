package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A named group of attributes: the form side lists its attributes, a listing's detail its values.
 */
public class AttributeGroup {

	@SerializedName("name")
	public String name;

	/** Compared with AttributeGroupType.mValue. */
	@SerializedName("type")
	public short type;

	@SerializedName("attributes")
	public List<Attribute> attributes;

	@SerializedName("values")
	public List<AttributeValue> values;
}
