package com.valbelix.core.security.base;

import java.io.Serializable;

/** 
 * AcxRessource base: no property of it is read or stored by the framework.
 */
@SuppressWarnings("serial")
public class AcxRessourceBase implements Serializable
{

}
