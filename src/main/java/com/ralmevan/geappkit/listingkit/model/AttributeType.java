/*
 * Lists attribute meanings such as title, price or postal code, each tied to a fixed integer code
 * from 0 to 10, plus 100.
 */
package com.ralmevan.geappkit.listingkit.model;

import java.util.HashMap;
import java.util.Map;

public enum AttributeType {
	AttributeTypeDefault(0),
	AttributeTypeCategory(1),
	AttributeTypeTitle(2),
	AttributeTypePrice(3),
	AttributeTypeAddress(4),
	AttributeTypeDescription(5),
	AttributeTypePhoneNumber(6),
	AttributeTypeQuery(7),
	AttributeTypeMinimumPrice(8),
	AttributeTypeMaximumPrice(9),
	AttributeTypePostalCode(10),
	AttributeTypeGroup(100);

	/**
	 * Keyed by the boxed mValue; each of the twelve codes is unique.
	 */
	private static Map typesByValue = new HashMap();

	static {
		for (AttributeType type : AttributeType.values()) {
			typesByValue.put(type.mValue, type);
		}
	}

	public final int mValue;

	AttributeType(int value) {
		mValue = value;
	}
}
