/*
 * Replacement for the outside utility library com.activeidea.utils, which no registry serves.
 * Only the members that the project calls, written from its callers.
 */
package com.activeidea.utils.ws;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/** The application seen from the container: its name, its root and the kind of server. */
public class AppMain {
	public static final int AS_OTHER = 0;
	public static final int AS_WEBSPHERE = 1;

	private static AppMain instance = null;
	private ServletContext servletContext = null;

	public static synchronized AppMain getInstance(ServletContext servletContext) {
		if (instance == null || instance.servletContext == null) {
			instance = new AppMain();
			instance.servletContext = servletContext;
		}
		return instance;
	}

	public static synchronized AppMain getInstance() {
		if (instance == null) {
			instance = new AppMain();
		}
		return instance;
	}

	public Logger getLogger(Class c) {
		return Logger.getLogger(c);
	}

	public Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	/** The display name of the web application, or its root when it has none. */
	public String getAppName() {
		if (servletContext != null && servletContext.getServletContextName() != null) {
			return servletContext.getServletContextName();
		}
		return getwaRoot();
	}

	/** The context path, "" at the root. */
	public String getwaRoot() {
		return servletContext == null ? "" : servletContext.getContextPath();
	}

	public int getASType() {
		if (servletContext != null && servletContext.getServerInfo().toLowerCase().contains("websphere")) {
			return AS_WEBSPHERE;
		}
		return AS_OTHER;
	}
}
