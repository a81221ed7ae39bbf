/*
 * Lists attribute group kinds with fixed integer codes, 0 to 8 and 100 for a nested group.
 */
package com.ralmevan.geappkit.listingkit.model;

import java.util.HashMap;
import java.util.Map;

public enum AttributeGroupType {
	AttributeGroupTypeBasic(0),
	AttributeGroupTypeCategory(1),
	AttributeGroupTypeDescription(2),
	AttributeGroupTypePhoneNumber(3),
	AttributeGroupTypeDetails(4),
	AttributeGroupTypeUser(5),
	AttributeGroupTypeShare(6),
	AttributeGroupTypeListingAd(7),
	AttributeGroupTypeMap(8),
	AttributeGroupTypeGroup(100);

	/**
	 * Filled in the static block below, from code to constant; all ten codes differ.
	 */
	private static Map typesByValue = new HashMap();

	static {
		for (AttributeGroupType type : AttributeGroupType.values()) {
			typesByValue.put(type.mValue, type);
		}
	}

	public final int mValue;

	AttributeGroupType(int value) {
		mValue = value;
	}
}
