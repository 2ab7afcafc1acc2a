/*
 * Replacement for the outside utility library com.activeidea.utils, which no registry serves.
 * Only the members that the project calls, written from its callers.
 */
package com.activeidea.utils;

import java.util.regex.Pattern;

public class StringTools {

	/** Splits on the separator; trailing empty parts are dropped, "" gives one empty part. */
	public static String[] splitStr(String str, char sep) {
		return splitStr(str, String.valueOf(sep));
	}

	public static String[] splitStr(String str, String sep) {
		return str.split(Pattern.quote(sep));
	}

	public static int toInt(String str, int def) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static double toDouble(String str, double def) {
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static String nullFree(String str) {
		return nullFree(str, "");
	}

	public static String nullFree(String str, String def) {
		return str == null ? def : str;
	}

	/** Replaces every occurrence of search by replacement in text. */
	public static String replace(String search, String replacement, String text) {
		if (text == null || search == null || search.length() == 0) {
			return text;
		}
		return text.replace(search, nullFree(replacement));
	}

	/** Replaces every occurrence of search by replacement in the buffer itself. */
	public static void personalize(String search, String replacement, StringBuffer buf) {
		if (search == null || search.length() == 0) {
			return;
		}
		String value = nullFree(replacement);
		int pos = buf.indexOf(search);
		while (pos > -1) {
			buf.replace(pos, pos + search.length(), value);
			pos = buf.indexOf(search, pos + value.length());
		}
	}

	/** Keeps the first len characters. */
	public static String truncR(String str, int len) {
		return str.length() > len ? str.substring(0, len) : str;
	}

	/** Matches text against a mask where '*' stands for any run of characters and '?' for one. */
	public static boolean match(String mask, String text) {
		StringBuilder regex = new StringBuilder();
		for (char c : mask.toCharArray()) {
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.matches(regex.toString(), text);
	}
}
