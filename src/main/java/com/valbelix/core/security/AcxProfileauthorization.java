/*
 * A grant of a right on a resource to a profile, as ACx_Ctrl reads it.
 */
package com.valbelix.core.security;

import com.valbelix.core.security.base.AcxProfileauthorizationBase;

public class AcxProfileauthorization extends AcxProfileauthorizationBase {
	
}
