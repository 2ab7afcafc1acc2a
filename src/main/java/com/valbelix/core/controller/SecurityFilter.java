/*
 * Guards each action after checking that the site, module and action attributes are non-empty. A
 * secure action with no "ac_user_"+site user in the session is forwarded to the login action. A
 * secure action whose user fails ACx_Ctrl's check is forwarded to the access-denied action. Both
 * branches store the current "URI" attribute in the session under "backURIAction_"+site. Every
 * other request goes on down the chain.
 */
package com.valbelix.core.controller;

import com.activeidea.utils.StringTools;
import com.valbelix.core.security.ACx_Ctrl;
import com.valbelix.core.security.ACx_User;
import com.valbelix.core.tools.Forward;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * classe de filtrage de sécurité
 *
 */
public class SecurityFilter implements Filter {

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws ServletException, IOException {
		String siteName = (String)req.getAttribute("site");
		String moduleName = (String)req.getAttribute("module");
        String actionName = (String)req.getAttribute("action");

		// getSession() creates a session when none exists, so every request reaching this line
		// gets one, even for actions that are not secure.
		HttpSession session = ((HttpServletRequest) req).getSession();

		//On vérifie la validité de l'action
		if (siteName == null || "".equals(siteName)){
			throw new ServletException("Site name cannot be null");
		}
		if (moduleName == null || "".equals(moduleName)){
			throw new ServletException("Module name cannot be null");
		}
		if (actionName == null || "".equals(actionName)){
			throw new ServletException("Action name cannot be null");
		}
		
		ACx_User user = (ACx_User)session.getAttribute("ac_user_" + siteName);

		//On vérifie les autorisations
		if (actionIsSecure(siteName, moduleName, actionName) && user == null) {
			String authenticationAction = getLoginAction(siteName, moduleName, actionName);
			// The action string must split on '/' into exactly three parts, site, module and
			// action. For example "shop/user/login" gives items shop, user and login; any other
			// count throws below.
			String[] items = StringTools.splitStr(authenticationAction, '/');
			
			String backURIAction = (String)req.getAttribute("URI");
			
			((HttpServletRequest)req).getSession().setAttribute("backURIAction_" + siteName, backURIAction);
				
			if (items.length != 3) {
				throw new ServletException("Invalid authentication action string");
			}
			
			new Forward(items[0], items[1], items[2], (HttpServletRequest)req, (HttpServletResponse)resp).lookUpAndExecuteAction();
		}
		
		//On vérifie les autorisations
		else if (actionIsSecure(siteName, moduleName, actionName) && !userIsAuthenticated(session, siteName, moduleName, actionName)) {
			String accessDeniedAction = getAccessDeniedAction(siteName, moduleName, actionName);
			String[] items = StringTools.splitStr(accessDeniedAction, '/');
			
			String backURIAction = (String)req.getAttribute("URI");
			
			((HttpServletRequest)req).getSession().setAttribute("backURIAction_" + siteName, backURIAction);
				
			if (items.length != 3) {
				throw new ServletException("Invalid authentication action string");
			}
			
			new Forward(items[0], items[1], items[2], (HttpServletRequest)req, (HttpServletResponse)resp).lookUpAndExecuteAction();
		}
		
		//on laisse passer la requette
		else {
			chain.doFilter(req, resp);
		}
	}

	public void init(FilterConfig config) throws ServletException {
	}
	
	/**
	 * Each protected helper asks the ACx_Ctrl singleton, so a subclass can override one to change
	 * the policy without touching doFilter.
	 */
	protected boolean actionIsSecure(String siteName, String moduleName, String actionName) {
		ACx_Ctrl ctrl = ACx_Ctrl.getInstance();
		return ctrl.isActionSecure(siteName, moduleName, actionName);
	}
	
	protected String getAuthenticationAction(String siteName, String moduleName, String actionName) {
		ACx_Ctrl ctrl = ACx_Ctrl.getInstance();
		return ctrl.getLoginPage(siteName, moduleName, actionName);
	}

	protected String getLoginAction(String siteName, String moduleName, String actionName) {
		ACx_Ctrl ctrl = ACx_Ctrl.getInstance();
		return ctrl.getLoginPage(siteName, moduleName, actionName);
	}

	
	protected String getAccessDeniedAction(String siteName, String moduleName, String actionName) {
		ACx_Ctrl ctrl = ACx_Ctrl.getInstance();
		return ctrl.getAccessDeniedPage(siteName, moduleName, actionName);
	}
	
	protected boolean userIsAuthenticated(HttpSession session, String siteName, String moduleName, String actionName) {
		ACx_Ctrl ctrl = ACx_Ctrl.getInstance();
		return ctrl.isUserAuthenticated(session, siteName, moduleName, actionName);
	}
}
