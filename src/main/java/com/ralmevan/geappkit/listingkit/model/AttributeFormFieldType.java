/*
 * Lists the form field kinds, each carrying a fixed integer code; the codes run 0 to 15, then jump
 * to 100 for a group.
 */
package com.ralmevan.geappkit.listingkit.model;

import java.util.HashMap;
import java.util.Map;

public enum AttributeFormFieldType {
	AttributeFormFieldTypeText(0),
	AttributeFormFieldTypeTextView(1),
	AttributeFormFieldTypeInteger(2),
	AttributeFormFieldTypeBoolean(3),
	AttributeFormFieldTypeDatePicker(4),
	AttributeFormFieldTypeCategoryPicker(5),
	AttributeFormFieldTypePlacePicker(6),
	AttributeFormFieldTypeSingleChoice(7),
	AttributeFormFieldTypeMultipleChoice(8),
	AttributeFormFieldTypeMultipleGridChoice(9),
	AttributeFormFieldTypeStorePicker(10),
	AttributeFormFieldTypeAddressMap(11),
	AttributeFormFieldTypeUser(12),
	AttributeFormFieldTypeRating(13),
	AttributeFormFieldTypeShare(14),
	AttributeFormFieldTypeListingAd(15),
	AttributeFormFieldTypeAttributeGroup(100);

	/**
	 * Raw map from boxed code to constant, filled once when the class loads; every code is
	 * distinct, so no entry overwrites another.
	 */
	private static Map typesByValue = new HashMap();

	static {
		for (AttributeFormFieldType type : AttributeFormFieldType.values()) {
			typesByValue.put(type.mValue, type);
		}
	}

	public final int mValue;

	AttributeFormFieldType(int value) {
		mValue = value;
	}
}
