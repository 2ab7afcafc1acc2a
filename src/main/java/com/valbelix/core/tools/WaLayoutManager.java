/*
 * Works out, for a site, module and action, which layout JSP and which error JSP exist under the
 * configured web content folder, and gathers layout attributes from the main configuration. JSP
 * paths are searched from most to least specific. Attributes are merged from least to most
 * specific, so the narrowest setting wins. All three results are computed in the constructor and
 * only read afterwards.
 */
package com.valbelix.core.tools;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class WaLayoutManager {
	private String layoutPath;
	private String errorTemplatePath;
	private Map<String, String> attributes;
	
	public WaLayoutManager(String site, String module, String action, String layout) {
		// For site shop, module cart and layout main this tries /shop/cart/main.jsp, then
		// /shop/main.jsp, then /main.jsp; the path stays null when none of them exists.
		layoutPath = checkLayoutPath(site, module, layout);
		if (layoutPath == null) {
			layoutPath = checkLayoutPath(site, null, layout);
		}
		if (layoutPath == null) {
			layoutPath = checkLayoutPath(null, null, layout);
		}
		
		// The error template uses the same search order with the fixed name error.
		errorTemplatePath = checkLayoutPath(site, module, "error");
		if (errorTemplatePath == null) {
			errorTemplatePath = checkLayoutPath(site, null, "error");
		}
		if (errorTemplatePath == null) {
			errorTemplatePath = checkLayoutPath(null, null, "error");
		}
		
		// Each call may overwrite keys put by the one before, so action-level values override
		// module, site and global ones.
		attributes = new Hashtable<String, String>();
		loadProperties(null, null, null);
		loadProperties(site, null, null);
		loadProperties(site, module, null);
		loadProperties(site, module, action);
	}
	
	public String getLayoutPath() {
		return layoutPath;
	}
	
	public String getErrorTemplatePath() {
		return errorTemplatePath;
	}
	
	public Map<String, String> getAttributes() {
		return attributes;
	}
	
	protected String checkLayoutPath(String site, String module, String jspName) {
		String webContentPath = WaConfigContext.getInstance().getMainConfigFile().getProperty("webcontent.path");
		String layoutPath = "";
		// The module is only added under a non-empty site, so a module given without a site leads
		// to the root path.
		if (site != null && !"".equals(site)) {
			layoutPath += "/" + site;
			if (module != null && !"".equals(module)) {
				layoutPath += "/" + module;
			}
		}
		layoutPath += "/" + jspName + ".jsp";
		// Existence is checked on disk under webcontent.path, but the path returned is relative to
		// that folder.
		File f = new File(webContentPath + layoutPath);
		if (f.exists()) {
			return layoutPath;
		} else {
			return null;
		}
	}
	
	protected void loadProperties(String site, String module, String action) {
		// Clefs de la forme layout[.site][.module][.action]._attribut
		String keyPrefix = "layout";
		if (! Util.isStrEmpty(site)) {
			keyPrefix += "." + site;
		}
		if (! Util.isStrEmpty(module)) {
			keyPrefix += "." + module;
		}
		if (! Util.isStrEmpty(action)) {
			keyPrefix += "." + action;
		}
		Properties config = WaConfigContext.getInstance().getMainConfigFile();
		for (Enumeration<Object> keys = config.keys(); keys.hasMoreElements(); ) {
			String key = (String) keys.nextElement();
			int index = key.indexOf(keyPrefix);
			// With prefix layout.shop, the key layout.shop._title matches because the character
			// after the separator is an underscore, and the attribute name becomes title.
			if (index == 0 && '_' == key.charAt(keyPrefix.length() + 1)) {
				String attribute = key.substring(keyPrefix.length() + 2);
				String value = config.getProperty(key);
				attributes.put(attribute, value);
			}
		}
	}
}
