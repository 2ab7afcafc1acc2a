/*
 * Declares no members of its own; all are inherited from AcxLogBase.
 */
package com.valbelix.core.security;

import com.valbelix.core.security.base.AcxLogBase;

public class AcxLog extends AcxLogBase {
	
}
