package com.valbelix.core.security.base;

import java.io.Serializable;

/** 
 * AcxProfile base: no property of it is read or stored by the framework.
 */
@SuppressWarnings("serial")
public class AcxProfileBase implements Serializable
{

}
