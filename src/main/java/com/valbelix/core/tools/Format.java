/*
 * Converts text parameters into booleans, numbers and dates, returning the caller's default
 * whenever the text is absent or unusable. The numeric parsers trim and then catch any exception,
 * so null input (which fails at trim), malformed text and out-of-range values all yield the
 * default. Dates go through DateTools with one pattern used both for the value and for the default
 * text.
 */
package com.valbelix.core.tools;

import com.activeidea.utils.DateTools;

import java.util.Date;

/**
 * Conversion des paramètres texte; une valeur absente ou invalide donne la valeur par défaut.
 */
public class Format {

	/**
	 * Trims, then accepts "true" or "false" in any case, or "1" or "0"; " TRUE " gives true, while
	 * "yes" or "2" gives the default.
	 */
	public static boolean parseBoolean(String value, boolean dflt) {
		if (value == null) {
			return dflt;
		}
		value = value.trim();
		if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
			return true;
		}
		if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
			return false;
		}
		return dflt;
	}

	/**
	 * "300" is beyond the byte range, so parseByte throws and the default comes back.
	 */
	public static byte parseByte(String value, byte dflt) {
		try {
			return Byte.parseByte(value.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	public static short parseShort(String value, short dflt) {
		try {
			return Short.parseShort(value.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	public static int parseInt(String value, int dflt) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	public static long parseLong(String value, long dflt) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	public static float parseFloat(String value, float dflt) {
		try {
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	public static double parseDouble(String value, double dflt) {
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	/**
	 * La date lue avec le pattern; sinon la valeur par défaut lue avec le même pattern, ou null.
	 */
	public static Date parseDate(String value, String pattern, String dflt) {
		// The default text is parsed only when the value gives no date, with the same pattern as
		// the value.
		Date date = parseDate(value, pattern);
		return date != null ? date : parseDate(dflt, pattern);
	}

	private static Date parseDate(String value, String pattern) {
		// Null is passed through to DateTools untrimmed, since trimming it would fail.
		return DateTools.parseDate(value == null ? null : value.trim(), pattern);
	}
}
