/*
 * Checks that the site, module and action request attributes are set and non-empty, then builds a
 * Forward from them and the HTTP request and response, which looks up and runs the action.
 * chain.doFilter is never called, so this filter ends the chain and any filter after it is
 * skipped.
 */
package com.valbelix.core.controller;

import com.valbelix.core.tools.Forward;
import com.valbelix.core.tools.Util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * classe de filtrage de l'exécution de l'action
 *
 */
public class ActionFilter implements Filter {
	protected Logger logger = null;

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws ServletException, IOException {
		String siteName = (String)req.getAttribute("site");
		String moduleName = (String)req.getAttribute("module");
        String actionName = (String)req.getAttribute("action");

		//On vérifie la validité de l'action
		if (siteName == null || "".equals(siteName)){
			throw new ServletException("Site name cannot be null");
		}
		// A null or empty value for any of the three names throws ServletException before any
		// forward is attempted.
		if (moduleName == null || "".equals(moduleName)){
			throw new ServletException("Module name cannot be null");
		}
		if (actionName == null || "".equals(actionName)){
			throw new ServletException("Action name cannot be null");
		}
		
		// The casts require an HTTP request and response; any other kind fails here with
		// ClassCastException.
		new Forward(siteName, moduleName, actionName, (HttpServletRequest)req, (HttpServletResponse)resp).lookUpAndExecuteAction();
	}

	public void init(FilterConfig config) throws ServletException {
		try {
			//Récupération du logger
			logger = Logger.getLogger(Util.getClassShortName(this.getClass()));
		} catch (Exception e) {
			// If getting the logger fails, only this message is printed and logger stays null.
			System.out.println("Unable to instantiate logger");
		}
	}
}
