package com.valbelix.core.tools;

import com.thoughtworks.xstream.XStream;

/**
 * Conversion objet <-> XML des actions REST (XStream).
 */
public class WaRestTools {

	/**
	 * One XStream is shared by all calls. Its type permissions are set once, in the static block.
	 */
	private static final XStream xstream = new XStream();

	static {
		// Les classes échangées sont celles du site (com.valbelix...) ou des types de base
		xstream.allowTypesByWildcard(new String[] { "com.valbelix.**" });
	}

	public static String toXml(Object bean) {
		return xstream.toXML(bean);
	}

	public static Object fromXml(String xml) {
		return xstream.fromXML(xml);
	}
}
