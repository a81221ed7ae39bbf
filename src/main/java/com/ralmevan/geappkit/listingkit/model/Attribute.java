/*
 * Describes one listing form attribute as Gson reads it from JSON, with its kind codes, length
 * limit, required flag and choice options.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * A model class representing the Attribute.
 */

public class Attribute {

	@SerializedName("id")
	public int id;

	@SerializedName("name")
	public String name;

	@SerializedName("description")
	public String description;

	@SerializedName("type")
	public short type;

	@SerializedName("field_type")
	public short fieldType;

	@SerializedName("unit")
	public String unit;

	@SerializedName("max_length")
	public int maxLength;

	@SerializedName("required")
	public boolean required;

	@SerializedName("options")
	public List<AttributeOption> options;

	public boolean searchable;

	public String hint;

	public AttributeOption defaultOption;

	public List<AttributeOption> defaultOptions;

	public Date updatedAt;
}
