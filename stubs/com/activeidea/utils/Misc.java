/*
 * Replacement for the outside utility library com.activeidea.utils, which no registry serves.
 * Only the members that the project calls, written from its callers.
 */
package com.activeidea.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class Misc {

	public static boolean isMultipart(HttpServletRequest request) {
		return ServletFileUpload.isMultipartContent(request);
	}
}
