/*
 * Links an admin user id to a profile name, as ACx_Ctrl queries it.
 */
package com.valbelix.core.security;

import com.valbelix.core.security.base.AcxUserprofileBase;

public class AcxUserprofile extends AcxUserprofileBase {
	
}
