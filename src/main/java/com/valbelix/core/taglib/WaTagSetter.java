/*
 * Contract for tags that take named string parameters through setParam.
 */
package com.valbelix.core.taglib;

public interface WaTagSetter {
	public void setParam(String name, String value);
}
