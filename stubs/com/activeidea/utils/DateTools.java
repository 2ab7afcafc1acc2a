/*
 * Replacement for the outside utility library com.activeidea.utils, which no registry serves.
 * Only the members that the project calls, written from its callers.
 */
package com.activeidea.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTools {

	/** Parses the text with the pattern; null when it does not parse. */
	public static Date parseDate(String text, String pattern) {
		if (text == null || pattern == null) {
			return null;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			return format.parse(text);
		} catch (Exception e) {
			return null;
		}
	}
}
