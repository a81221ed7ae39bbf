package com.ralmevan.geappkit.text;

import android.text.TextUtils;

import java.text.NumberFormat;

public final class TextFormat {

	/**
	 * Keeps only digits and dots, so "1,234.50" becomes "1234.50". Null or empty input gives "0",
	 * but text with no digits gives "".
	 */
	public static String stripNonNumeric(String text) {
		if (TextUtils.isEmpty(text)) {
			return "0";
		}
		return text.replaceAll("[^\\.0123456789]","");
	}

	public static String formatInteger(int value) {
		NumberFormat formatter = NumberFormat.getIntegerInstance();
		return formatter.format(value);
	}
}
