package com.valbelix.core.security.base;

import java.io.Serializable;

/** 
 * AcxRight base: no property of it is read or stored by the framework.
 */
@SuppressWarnings("serial")
public class AcxRightBase implements Serializable
{

}
