/*
 * Replacement for the outside utility library com.activeidea.utils, which no registry serves.
 * Only the members that the project calls, written from its callers.
 */
package com.activeidea.utils;

public class TxtHtmlCleaner {

	/** Strips the tags and decodes the common entities, leaving the text. */
	public static String html2txt(String html) {
		if (html == null) {
			return null;
		}
		String text = html.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "");
		return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}
}
