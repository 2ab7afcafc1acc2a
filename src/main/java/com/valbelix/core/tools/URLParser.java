/*
 * Splits a path of the form site/module/action, followed by alternating key/value segments, into
 * three fields and two parameter maps, and builds such paths back from their parts. The static
 * parse path works like this: getURIFromRequest strips the context path and the ".do" suffix, the
 * constructor splits the rest, request parameters and then rewritten-URL query parameters are
 * merged in, and the results are published as request attributes. Every parsed value passes
 * through securityParamCleaner, which reads the main config from WaConfigContext, so that context
 * must be initialised before any parsing. In the other direction, buildURLActionRW may swap the
 * built internal path for an external one found in the MLRS cache or database.
 */
package com.valbelix.core.tools;

import com.activeidea.utils.StringTools;
import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.exception.WaFatalHibernateException;
import com.valbelix.core.hibernate.HibernateUtil;
import com.valbelix.core.mlrs.MlrsUrl;
import com.valbelix.core.mlrs.MlrsUrlUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Util class to factorize URL parsing / writing...
 */
public class URLParser {
	/**
	 * The first three path segments, set by the constructor before any parameter is cleaned,
	 * because the cleaner's config lookup needs them.
	 */
	protected String site;
	protected String module;
	protected String action;
	/**
	 * param keeps the last value seen for each key, while params keeps every value in arrival
	 * order; parse mutates both maps in place through the getters.
	 */
	protected Map<String, String> param;
	protected Map<String, String[]> params;

	public static void parse(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
		String URI = getURIFromRequest(req);
		parse(req, resp, URI, false);
	}

	/**
	 * forComponent selects "comp"-prefixed attribute names and skips fullUrl and culture handling.
	 * Precedence in param is path first, then the request, then the rewritten query, since each
	 * later put overwrites.
	 */
	public static void parse(HttpServletRequest req, HttpServletResponse resp, String URI, boolean forComponent) throws WaActionException {
		URLParser parser = new URLParser(URI);
		Map<String, String> param = parser.getParam();
		Map<String, String[]> params = parser.getParams();

		// Parse request parameters
		Map<String, String[]> reqParams = req.getParameterMap();
		Iterator<String> keys = reqParams.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			// Only the first value of each request parameter goes into the single-value map. The
			// multi-value map gets every value, cleaned, after the path values of the same key.
			List<String> li = new ArrayList<String>();
			for (String v : reqParams.get(key)) {
				li.add(securityParamCleaner(v, parser));
			}
			param.put(key, li.get(0));
			if (params.containsKey(key)) {
				// Example: path "s/m/a/id/5" with request "?id=7&id=8" gives params id=[5,7,8] and
				// param id=7.
				li.addAll(0, Arrays.asList(params.get(key)));
			}
			params.put(key, li.toArray(new String[li.size()]));
		}

		// Parse rewritten URL parameters
		if (req.getAttribute("rewrittenUrl") != null) {
			String URL = (String) req.getAttribute("rewrittenUrl");
			int pos = URL.indexOf('?');

			// A '?' at index 0 is ignored. Example: "s/m/a.do?x=1&y" yields x="1" and y="", and
			// each is appended after existing params values.
			if ((pos > 0) && (pos < URL.length())) {
				String[] rwParams = StringTools.splitStr(URL.substring(pos + 1), '&');
				for (int i = 0; i < rwParams.length; i++) {
					String[] items = StringTools.splitStr(rwParams[i], '=');

					String key = items[0];
					String value = "";
					if (items.length > 1) {
						value = items[1];
					}
					value = securityParamCleaner(value, parser);
					param.put(key, value);

					if (params.containsKey(key)) {
						List<String> li = Arrays.asList(params.get(key));
						List<String> liNew = new ArrayList<String>(li);
						liNew.add(value);
						params.put(key, liNew.toArray(new String[0]));
					} else {
						String[] values = { value };
						params.put(key, values);
					}
				}
			}
		}

		// Runs after all merging, so the "_param_" attributes carry the final single values.
		fromParamToAttributes(param, req);

		req.setAttribute(forComponent ? "compURI" : "URI", URI);
		req.setAttribute(forComponent ? "compSite" : "site", parser.getSite());
		req.setAttribute(forComponent ? "compModule" : "module", parser.getModule());
		req.setAttribute(forComponent ? "compAction" : "action", parser.getAction());

		req.setAttribute(forComponent ? "waCompParam" : "waParam", param);
		req.setAttribute(forComponent ? "waCompParams" : "waParams", params);

		req.setAttribute("domain", req.getScheme() + "://" + req.getServerName() + ((80 == req.getServerPort()) ? "" : (":" + req.getServerPort())));
		req.setAttribute("context", req.getContextPath());
		req.setAttribute("static", req.getContextPath() + "/static");
		req.setAttribute("staticSite", req.getContextPath() + "/static/" + parser.getSite());

		if (!forComponent) {
			req.setAttribute("fullUrl", (String) req.getAttribute("domain") + req.getAttribute("context") + "/" + URI + ".do" + ((req.getQueryString() == null) ? "" : ("?" + req.getQueryString())));

			evaluateCulture(req, resp, param);
		}
	}

	/**
	 * Looks up securityParamFilter.<site>.<module>.<action>.isactive, falling back to less
	 * specific keys, with a default of "1". Only the value "1" turns escaping on.
	 */
	protected static String securityParamCleaner(String value, URLParser parser) {
		Properties config = WaConfigContext.getInstance().getMainConfigFile();
		if ("1".equals(Util.getConfigURIParamDef(config, "securityParamFilter", parser.getSite(), parser.getModule(), parser.getAction(), "isactive", "1"))) {
			value = Util.securityParamOrCookieCleaner(value);
		}
		return value;
	}

	/**
	 * The session culture wins over the cookie. A "clt" parameter replaces the whole culture;
	 * otherwise "lg" and "cty" can each change one part. The cookie is rewritten on every call
	 * with a lifetime of 60*60*24*90 = 7,776,000 seconds.
	 */
	public static void evaluateCulture(HttpServletRequest req, HttpServletResponse resp, Map<String, String> param) {
		HttpSession session = req.getSession();

		// Get culture from session, if it does not exist get it from cookie, if
		// it does not exist either creates it
		Culture clt = (Culture) session.getAttribute("culture");
		if (clt == null) {
			// Util.getCookie prefixes the name with the "site" request attribute, which parse sets
			// before calling this method.
			String cltStr = Util.getCookie("clt", "", req);
			clt = new Culture(cltStr, WaConfigContext.getInstance().getMainConfigFile());
			session.setAttribute("culture", clt);
		}

		// Change culture if requested
		String cltParam = param.get("clt");
		if (cltParam != null) {
			// If we have a culture, change culture
			clt.setCulture(cltParam);
		} else {
			// If we do not have a culture, change language and/or country
			String lgParam = param.get("lg");
			if (lgParam != null) {
				clt.setLanguage(lgParam);
			}

			String ctyParam = param.get("cty");
			if (ctyParam != null) {
				clt.setCountry(ctyParam);
			}
		}

		// Save culture in cookie
		Util.addCookie("clt", clt.getCulture(), 60 * 60 * 24 * 90, req, resp);
	}

	/**
	 * The context path and ".do" remain in the result. A rewrittenUrl attribute replaces the
	 * request URI, with its query string cut off.
	 */
	public static String getURIFromRequestOrRewriting(ServletRequest req) {
		HttpServletRequest request = (HttpServletRequest) req;

		String URI = request.getRequestURI();

		if (req.getAttribute("rewrittenUrl") != null) {
			URI = (String) req.getAttribute("rewrittenUrl");
			int pos = URI.indexOf('?');
			if (pos > 0) {
				URI = URI.substring(0, pos);
			}
		}

		return URI;
	}

	public static String getURIFromRequest(ServletRequest req) {
		HttpServletRequest request = (HttpServletRequest) req;

		String URI = getURIFromRequestOrRewriting(request);
		// Example: "/app/s/m/a/id/5.do" with context "/app" becomes "s/m/a/id/5".
		URI = URI.replaceFirst(request.getContextPath() + "/", "");

		if (URI.startsWith("/")) {
			URI = URI.substring(1);
		}
		// A URI without ".do" makes indexOf return -1, so substring throws
		// StringIndexOutOfBoundsException.
		URI = URI.substring(0, URI.indexOf(".do"));

		return URI;
	}

	/**
	 * Same stripping as getURIFromRequest, but it takes the context from the thread's
	 * WaRequestContext rather than from a request.
	 */
	public static String cleanURI(String URI) {
		URI = URI.replaceFirst(WaRequestContext.getLocalInstance().getContext() + "/", "");
		if (URI.startsWith("/")) {
			URI = URI.substring(1);
		}
		URI = URI.substring(0, URI.indexOf(".do"));
		return URI;
	}

	/**
	 * Inverse of the constructor: site s, module m, action a with {id:[5,6]} gives
	 * "s/m/a/id/5/id/6". Key order follows the map's iteration order.
	 */
	public static String buildURI(String site, String module, String action, Map<String, String[]> params) {
		String URI = site + "/" + module + "/" + action;

		if (params != null) {
			Iterator<String> iterator = params.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String[] values = params.get(key);
				for (int i = 0; i < values.length; i++) {
					URI = URI + "/" + key + "/" + values[i];
				}
			}
		}

		return URI;
	}

	/**
	 * The default result is context + "/" + uri + ".do". When MLRS is active for the parsed
	 * site/module/action, that default is replaced by buildURLActionRW's result. Any exception
	 * from it is logged and the default is kept.
	 */
	public static String buildURLActionFromURI(String uri, ServletRequest req) throws WaActionException {
		HttpServletRequest request = (HttpServletRequest) req;
		String URL = request.getContextPath() + "/" + uri + ".do";
		WaConfigContext.getInstance().getMainConfigFile();
		URLParser parser = new URLParser(uri);
		final String site = parser.getSite();
		final String module = parser.getModule();
		final String action = parser.getAction();
		Map<String, String[]> params = parser.getParams();

		// Check if mlrs is active for this uri
		if (MlrsUrlUtils.isActive(site, module, action)) {
			try {
				URL = buildURLActionRW(req, site, module, action, params);
			} catch (Exception e) {
				Logger logger = Logger.getLogger("buildURLActionFromURI");
				logger.error("Error rewriting URI: " + uri, e);
			}
		}
		return URL;
	}

	/**
	 * Keys starting with "x_" go to a query string and all other keys go into the path. Example:
	 * {id:[5], x_a:[1]} gives "/s/m/a/id/5.do" with "?x_a=1" appended at the end.
	 */
	public static String buildURLActionRW(ServletRequest req, String site, String module, String action, Map<String, String[]> params) throws WaFatalHibernateException, Exception, WaActionException {
		((HttpServletRequest) req).getSession();
		String URI = site + "/" + module + "/" + action;

		String extParams = "";
		if (params != null) {
			Iterator<String> iterator = params.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String[] values = params.get(key);
				for (int i = 0; i < values.length; i++) {
					if (key.startsWith("x_")) {
						extParams += (extParams.length() == 0 ? "?" : "&") + key + "=" + values[i];
					} else {
						URI = URI + "/" + key + "/" + values[i];
					}
				}
			}
		}

		String URL = "/" + URI + ".do";

		// Check if mlrs is active for this uri
		if (MlrsUrlUtils.isActive(site, module, action)) {
			// Evaluate the discriminant from the rules class
			Class rulesClass = Class.forName("com.valbelix.core.mlrs.MlrsRules");
			Object rules = rulesClass.getConstructor().newInstance();
			Method method = rulesClass.getMethod("getDiscriminant", String.class);
			String discriminant = "";
			if (method != null) {
				discriminant = (String) method.invoke(rules, new Object[] { URL });
			}

			// Find externalised URL
			Session hSession = null;
			String URLRW = null;

		    // The in-memory lookup key joins the internal path and the discriminant with '|'.
		    String URLRWInternal = MlrsUrlUtils.getInstance().getUrlExternalFromInternal(URL + "|" + discriminant);

			if (URLRWInternal != null) {
				URLRW = URLRWInternal;
			} else {
				// If it is not cached, check in the database
				try {
					HibernateUtil.beginTransaction();
					hSession = HibernateUtil.getSession();
					// On a cache miss, the first current row with a non-null external URL matching
					// both the path and the discriminant is used, and it is added to the cache.
					MlrsUrl muFromDb = (MlrsUrl) hSession.createQuery(
							"select mu from MlrsUrl mu where mu.isCurrenturl =true and mu.urlExternal is not null and mu.urlInternal = :urlInternal " + "and mu.discriminant = :discriminant").setParameter("urlInternal", URL).setParameter("discriminant", discriminant).setMaxResults(1).uniqueResult();
					if (muFromDb != null) {
						URLRW = muFromDb.getUrlExternal();
						MlrsUrlUtils.getInstance().putUrlExternal(muFromDb.getUrlInternal(), muFromDb.getDiscriminant(), muFromDb.getUrlExternal());
					}
				}

				catch (Exception e) {
				} 
			}

			if (URLRW != null) {
				URL = URLRW;
			} else {
				// Build the external URL
				String urlExternal = MlrsUrlUtils.getInstance().convertUrl(URL);
				if (urlExternal != null) {
					MlrsUrlUtils.saveUrl(URL, urlExternal);
					URL = urlExternal;
				} else {// Save the internal URL as is
					MlrsUrlUtils.saveUrl(URL, URL);
				}
			}
		}
		// The "x_" query string is appended after any rewriting, so those parameters survive the
		// swap.
		return ((HttpServletRequest) req).getContextPath() + URL + extParams;
	}

	/**
	 * Throws WaActionException for fewer than three '/'-separated segments.
	 */
	public URLParser(String URI) throws WaActionException {
		String[] URIItems = StringTools.splitStr(URI, '/');

		if (URIItems.length < 3) {
			throw new WaActionException("Incorrect module/action syntax in URL");
		}

		site = URIItems[0];
		module = URIItems[1];
		action = URIItems[2];

		// Hashtable accepts no null keys or values.
		param = new Hashtable<String, String>();
		params = new Hashtable<String, String[]>();

		// Segments from index 3 pair up as key/value, and a trailing key gets "". Example:
		// "s/m/a/id/5/id/6/f" gives param id=6 and f="", and params id=[5,6] and f=[""].
		for (int i = 3; i < URIItems.length; i += 2) {
			String key = URIItems[i];
			String value = "";
			if (i < URIItems.length - 1) {
				value = URIItems[i + 1];
			}
			value = securityParamCleaner(value, this);
			param.put(key, value);

			if (params.containsKey(key)) {
				String[] paramStrings = params.get(key);
				List<String> li = new ArrayList<String>();
				if (paramStrings != null) {
					li.addAll(Arrays.asList(paramStrings));
				}
				li.add(value);
				params.put(key, li.toArray(new String[li.size()]));
			} else {
				String[] values = { value };
				params.put(key, values);
			}
		}
	}

	public String getSite() {
		return site;
	}

	public String getModule() {
		return module;
	}

	public String getAction() {
		return action;
	}

	public Map<String, String> getParam() {
		return param;
	}

	public Map<String, String[]> getParams() {
		return params;
	}

	/**
	 * Example: key "id" becomes attribute "_param_id".
	 */
	protected static void fromParamToAttributes(Map<String, String> param, HttpServletRequest req) {
		Iterator<String> keys = param.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			req.setAttribute("_param_" + key, param.get(key));
		}
	}

}
