package com.ralmevan.geappkit.text;

import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.Locale;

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

	/** The name CategoryActivity reads a typed price with. */
	public static String toPlainNumber(String text) {
		return stripNonNumeric(text);
	}

	public static String formatInteger(int value) {
		NumberFormat formatter = NumberFormat.getIntegerInstance();
		return formatter.format(value);
	}

	/**
	 * Groups thousands and keeps up to two decimals, in Locale.US so stripNonNumeric reads it back:
	 * 1234.5 gives "1,234.5" and 1200 gives "1,200".
	 */
	public static String formatPrice(double value) {
		NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
		formatter.setMaximumFractionDigits(2);
		return formatter.format(value);
	}
}
