/*
 * A URI rule that ACx_Ctrl keys by getUri, carrying its resource, its right and its login and
 * access-denied pages.
 */
package com.valbelix.core.security;

import com.valbelix.core.security.base.AcxUriauthorizationBase;

public class AcxUriauthorization extends AcxUriauthorizationBase {
	
}
