/*
 * One selectable choice of an attribute, equal to another option when their ids match.
 */
package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * A model class representing the AttributeOption.
 */

public class AttributeOption {

	@SerializedName("id")
	public int id;

	@SerializedName("name")
	public String name;

	public boolean checked;

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// Other types fall back to identity equality, which the check above has already ruled out,
		// so the result is false.
		if (!(obj instanceof AttributeOption))

			return super.equals(obj);
		AttributeOption otherOption = (AttributeOption) obj;
		return otherOption.id == id;
	}
}
