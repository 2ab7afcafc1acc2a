/*
 * Declares no members of its own; all are inherited from AcxRessourceBase.
 */
package com.valbelix.core.security;

import com.valbelix.core.security.base.AcxRessourceBase;

public class AcxRessource extends AcxRessourceBase {
	
}
