package com.ralmevan.geappkit.listingkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * A model class representing the SelectedOption.
 */

public final class SelectedOption {

	@SerializedName("option")
	public AttributeOption option;

	/**
	 * Gson leaves this false when "selected" is missing.
	 */
	@SerializedName("selected")
	public boolean selected;
}
