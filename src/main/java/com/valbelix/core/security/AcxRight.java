/*
 * Adds to AcxRightBase the right names used by rules. ACx_Ctrl treats AUTH_NOCHECK as a rule that
 * needs no check.
 */
package com.valbelix.core.security;

import com.valbelix.core.security.base.AcxRightBase;

public class AcxRight extends AcxRightBase {
	public static final String AUTH_NOCHECK = "NOCHECK";
	public static final String AUTH_READ = "READ";
	public static final String AUTH_CREATE = "CREATE";
	public static final String AUTH_UPDATE = "UPDATE";
	public static final String AUTH_DELETE = "DELETE";
	public static final String AUTH_PUBLISH = "PUBLISH";
}
