package com.valbelix.core.tools;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

/**
 * Conversion objet <-> XML des actions REST (XStream).
 */
public class WaRestTools {

	private static final XStream xstream = new XStream();

	static {
		// Les classes échangées sont celles du site, qui ne sont pas connues ici
		xstream.addPermission(AnyTypePermission.ANY);
	}

	public static String toXml(Object bean) {
		return xstream.toXML(bean);
	}

	public static Object fromXml(String xml) {
		return xstream.fromXML(xml);
	}
}
