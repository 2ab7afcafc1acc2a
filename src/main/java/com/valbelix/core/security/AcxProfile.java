/*
 * Declares no members of its own; all are inherited from AcxProfileBase.
 */
package com.valbelix.core.security;

import com.valbelix.core.security.base.AcxProfileBase;

public class AcxProfile extends AcxProfileBase {
	
}
