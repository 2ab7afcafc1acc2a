package com.valbelix.core.tools;

import com.activeidea.utils.StringTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Util class to factorize useful methods
 * 
 */
public class Util {

	/**
	 * This method allows to get the short class name of any class. Useful to
	 * get the Logger name for instance. the benefit of using a short name is to
	 * make the logs more readable, instead of using the full class name (e.g.
	 * Formation... instead of com.valbelix.module.submodule.Formation...)
	 */
	public static String getClassShortName(Class c) {
		String loggerName = c.getName();
		loggerName = loggerName.substring(loggerName.lastIndexOf('.') + 1);
		return loggerName;
	}

	public static String upperCaseFirstChar(String str) {
		if (str == null || str.isEmpty()) {
			return "";
		}
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	public static boolean isStrEmpty(String str) {
		return (str == null || "".equals(str));
	}

	public static Vector<String> splitStr(String str, char sep) {
		String[] split = StringTools.splitStr(str, sep);
		Vector<String> vect = new Vector<String>();
		for (int i = 0; i < split.length; i++) {
			vect.add(split[i]);
		}
		return vect;
	}

	/**
	 * Method to get a multilingual value in a bean
	 */
	public static String getBeanValue(Object bean, String property, String lg) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// Example: property "title" with lg "fr" calls getTitleFr(). The result is cast to String,
		// so the getter must return a String.
		String methodName = "get" + upperCaseFirstChar(property) + upperCaseFirstChar(lg);
		Method method = bean.getClass().getMethod(methodName, null);
		String value = (String) method.invoke(bean, null);
		return value;
	}

	/**
	 * Method to get a cookie value according to name and site context
	 */
	public static String getCookie(String name, String def, HttpServletRequest req) {
		String value = null;
		Cookie[] cookies = req.getCookies();
		String site = StringTools.nullFree((String) req.getAttribute("site"), "");

		if (cookies != null)
			for (Cookie c : cookies) {
				String curName = c.getName();
				// Cookie names are site-scoped ("<site>_<name>") and matched ignoring case. The
				// site comes from the "site" attribute, so before URLParser.parse runs the prefix
				// is just "_".
				if (curName != null && curName.equalsIgnoreCase(site + "_" + name)) {
					value = c.getValue();
					break;
				}
			}

		if (value == null || value.length() == 0)
			value = def;

		// The default value is escaped too, not only the value read from the cookie.
		value = securityParamOrCookieCleaner(value);

		return value;
	}

	public static Hashtable getCookies(HttpServletRequest request, String mask) {
		Cookie[] cookies = request.getCookies();
		Hashtable ht = new Hashtable();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie c = cookies[i];

				String curName = c.getName();
				System.err.println("Check "+curName); 
				if (curName != null && StringTools.match(mask, curName) ) {
					System.err.println("ok");
					ht.put(curName, c.getValue());
				}
			}
		}
		return ht;
	}

	/**
	 * Method to get a cookie value or a default value in an int format
	 * according to name and site context
	 */
	public static int getCookieInt(String name, int def, HttpServletRequest req) {
		String value = getCookie(name, "", req);
		return Format.parseInt(value, def);
	}

	/**
	 * Method to add a cookie according to name and site context
	 * 
	 * @param age
	 *            Duration in seconds
	 */
	public static void addCookie(String name, String value, int age, HttpServletRequest req, HttpServletResponse resp) {
		String site = StringTools.nullFree((String) req.getAttribute("site"), "");
		// The name and path must match those used by getCookie and removeCookie. The path is the
		// context path attribute followed by '/', so it covers the whole application, even at the root.
		Cookie cookie = new Cookie(site + "_" + name, value);
		cookie.setMaxAge(age);
		cookie.setPath(StringTools.nullFree((String) req.getAttribute("context"), "") + "/");
		resp.addCookie(cookie);
	}

	/**
	 * Method to remove a cookie according to name and site context
	 */
	public static void removeCookie(String name, HttpServletRequest req, HttpServletResponse resp) {
		// A max age of 0 tells the browser to delete the cookie. The site prefix and path must be
		// the same as when it was added.
		addCookie(name, "", 0, req, resp);
	}

	public static String buildPath(String path1, String path2) {
		String path = path1.replace('\\', '/');
		// Throws on an empty path1. Backslashes are changed to '/' and exactly one separator is
		// added between the parts.
		if (path.charAt(path.length() - 1) != '/')
			path += '/';
		path += path2.replace('\\', '/');
		return path;
	}

	/**
	 * Function returning the value of a given parameter defined in a
	 * configuration File. The function looks for the parameter value in
	 * decreasing order of precision:
	 * <ul>
	 * <li>prefix.site.module.action.postfix</li>
	 * <li>prefix.site.module.postfix</li>
	 * <li>prefix.site.postfix</li>
	 * <li>prefix.postfix</li>
	 * </ul>
	 */
	public static String getConfigURIParam(Properties config, String prefix, String site, String module, String action, String postfix) {
		// Example: prefix "a", site "s", module "m", action "x", postfix "p" tries "a.s.m.x.p",
		// then "a.s.m.p", then "a.s.p", then "a.p". Returns null if none is set.
		String paramName = prefix + "." + site + "." + module + "." + action + "." + postfix;
		String paramValue = config.getProperty(paramName);
		if (paramValue != null) {
			return paramValue;
		}

		paramName = prefix + "." + site + "." + module + "." + postfix;
		paramValue = config.getProperty(paramName);
		if (paramValue != null) {
			return paramValue;
		}

		paramName = prefix + "." + site + "." + postfix;
		paramValue = config.getProperty(paramName);
		if (paramValue != null) {
			return paramValue;
		}

		paramName = prefix + "." + postfix;
		paramValue = config.getProperty(paramName);
		return paramValue;
	}

	public static String getConfigURIParamDef(Properties config, String prefix, String site, String module, String action, String postfix, String defaultValue) {
		String paramValue = getConfigURIParam(config, prefix, site, module, action, postfix);
		if (paramValue == null) {
			paramValue = defaultValue;
		}
		return paramValue;
	}

	/**
	 * Function returning the value of a given parameter defined in the
	 * framework configuration File. The function looks for the parameter value
	 * in decreasing order of precision (using the local request context):
	 * <ul>
	 * <li>prefix.site.module.action.postfix</li>
	 * <li>prefix.site.module.postfix</li>
	 * <li>prefix.site.postfix</li>
	 * <li>prefix.postfix</li>
	 * </ul>
	 */
	public static String getConfigURIParam(String prefix, String postfix) {
		WaRequestContext rc = WaRequestContext.getLocalInstance();
		return getConfigURIParam(rc.getConfig(), prefix, rc.getSite(), rc.getModule(), rc.getAction(), postfix);
	}

	public static String getConfigURIParamDef(String prefix, String postfix, String defaultValue) {
		WaRequestContext rc = WaRequestContext.getLocalInstance();
		return getConfigURIParamDef(rc.getConfig(), prefix, rc.getSite(), rc.getModule(), rc.getAction(), postfix, defaultValue);
	}

	public static String getBackURI() {
		WaRequestContext rc = WaRequestContext.getLocalInstance();

		int hash = rc.getWaParamInt("back", 0);
		String backURI = null;

		// A "back" value of 0 or a missing one means there is no back link, so null is returned.
		if (hash != 0) {
			BackURIManager backURIManager = BackURIManager.getInstance(rc.getSession());
			backURI = rc.getAttr("context") + "/" + backURIManager.getURI(hash) + ".do";
		}

		return backURI;
	}

	/**
	 * Function to clean security related characters in request parameters and
	 * cookies. Warning, this function is applied at URL parsing and cookie
	 * reading time, not at display time.
	 */
	public static String securityParamOrCookieCleaner(String value) {
		if (value == null) {
			return null;
		}

		 // Escapes as plain text replacement. Any existing "&" is left as is, so a value that is
		 // already escaped stays as it is, while one escaped twice is not reversed.
		 value = value.replace("<", "&lt;"); 
		 value = value.replace(">", "&gt;"); 
		 // Use &quot; instead of "
		 value = value.replace("\"", "&quot;"); 
		 value= value.replace("'", "&#39;");
		 value = value.replace("\n", " ");
		 value = value.replace("\r", " ");

		return value;
	}
	
	
	public static String cut(String src, int length, boolean addDot){ 
		String res = null; 
		// Cuts at the last space, or else at the last '.' within length. With neither, it keeps
		// the hard cut. The "..." is added after the cut, so the result can be up to length + 3
		// characters.
		if (src.length() > length){ 
			res = src.substring(0, length); 
			int pos =  res.lastIndexOf(' ');
			
			if (pos != -1){
				res = res.substring(0, pos);
			}else{
				pos = res.lastIndexOf('.');
				if (pos != -1){
					res = res.substring(0, pos);
				}
			}			
			
			if (addDot){
				res+="...";
			}
			
		}else{
			res = src;
		}
		
		return res;
	}

}
