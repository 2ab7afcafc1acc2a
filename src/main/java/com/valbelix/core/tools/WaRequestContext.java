/*
 * Binds the context of one HTTP request to the thread that handles it. Getters expose the request,
 * session, site, module, action, culture, parameters and configuration, all filled by the
 * inherited base class. initLocalInstance must run before any code calls getLocalInstance, and
 * releaseLocalInstance once the request ends. WaProperties reads this instance to resolve
 * context-dependent keys.
 */
package com.valbelix.core.tools;

import com.valbelix.core.action.base.WaBaseActions;
import com.valbelix.core.exception.WaActionException;

import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Gere le context d'une requete
 */
public class WaRequestContext extends WaBaseActions {
	/**
	 * Keeps one instance per thread, so requests served at the same time on different threads
	 * never see each other's context.
	 */
	private static final ThreadLocal<WaRequestContext> threadLocal = new ThreadLocal<WaRequestContext>();

	public static void initLocalInstance(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
		// Replaces any context still left on this thread.
		threadLocal.set(new WaRequestContext(req, resp));
	}
	
	public static void releaseLocalInstance() throws WaActionException {
		// Clearing matters with pooled threads, since a later request on the same thread would
		// otherwise see this request's site and module.
		threadLocal.set(null);
	}
	
	public static WaRequestContext getLocalInstance() {
		return threadLocal.get();
	}
	
	/**
	 * Private, so instances are only created through initLocalInstance.
	 */
	private WaRequestContext(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
		super(req, resp);
	}

	public HttpServletRequest getRequest() {
		return req;
	}

	public HttpServletResponse getResponse() {
		return resp;
	}

	public HttpSession getSession() {
		return session;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public String getDomain() {
		return domain;
	}

	public String getFullUrl() {
		return fullUrl;
	}

	public String getURI() {
		return URI;
	}

	public String getContext() {
		return context;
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

	public Culture getCulture() {
		return culture;
	}
	
	public String getLanguage() {
		// Language and country both come from the culture held by the base class.
		return culture.getLanguage();
	}
	
	public String getCountry() {
		return culture.getCountry();
	}

	public Map<String, String> getWaParam() {
		return waParam;
	}
	
	public String getWaParam(String key) {
		return waParam.get(key);
	}
	
	public Map<String, String[]> getWaParams() {
		return waParams;
	}
	
	public String[] getWaParams(String key) {
		return waParams.get(key);
	}

	public Map<String, Object> getLayoutAttributes() {
		return layoutAttributes;
	}
	
	public Properties getConfig() {
		return config;
	}
}
