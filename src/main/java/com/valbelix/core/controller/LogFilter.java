/*
 * Writes one AcxLog row through Hibernate for each request whose site, module and action have a
 * URI authorization in ACx_Ctrl. The row records the user, URI, resource, right, client IP and
 * time. The request is then passed down the chain. Logging runs before chain.doFilter, so the row
 * is committed before the later filters and the action run.
 */
package com.valbelix.core.controller;

import com.valbelix.core.exception.WaFatalHibernateException;
import com.valbelix.core.hibernate.HibernateUtil;
import com.valbelix.core.security.ACx_Ctrl;
import com.valbelix.core.security.ACx_User;
import com.valbelix.core.security.AcxLog;
import com.valbelix.core.security.AcxUriauthorization;
import com.valbelix.core.tools.URLParser;
import com.valbelix.core.tools.Util;

import java.io.IOException;
import java.util.Calendar;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * 
 * classe de filtrage de log. On trace chaque action
 */
public class LogFilter implements Filter {
	protected Logger logger = null;

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		String siteName = (String)req.getAttribute("site");
		String moduleName = (String)req.getAttribute("module");
		String actionName = (String)req.getAttribute("action");

		String URI = URLParser.getURIFromRequest(req);

		ACx_Ctrl ctrl = ACx_Ctrl.getInstance();
		//Récupération de l'autorisation dispensée à l'uri courrante
		AcxUriauthorization URIAuthorization = ctrl.getURIAuthorization(siteName, moduleName, actionName);
		// Requests with no authorization entry are not logged, but they still reach chain.doFilter
		// below.
		if (URIAuthorization != null) {
			try {

				Session hSession = HibernateUtil.getSession();
				// The transaction is begun after the session is fetched, and it is committed only
				// after persist succeeds.
				HibernateUtil.beginTransaction();

				//Operation de logging
				AcxLog log = new AcxLog();

				//Récuparation de l'utilisateur courrant
				ACx_User user = (ACx_User)((HttpServletRequest)req).getSession().getAttribute("ac_user_" + siteName);
				// The user is read from the session attribute "ac_user_" plus the site name, so
				// site "shop" reads "ac_user_shop". For anonymous requests userid and login are
				// left unset.
				if (user != null) {
					log.setUserid(user.getUserid());
					log.setLogin(user.getLogin());
				}

				log.setUri(URI);
				log.setRessource(URIAuthorization.getRessource());
				log.setRight(URIAuthorization.getRight());
				log.setIp(req.getRemoteAddr());
				log.setCreatedon(Calendar.getInstance().getTime());
				hSession.persist(log);
				HibernateUtil.commitTransaction();
			} catch (WaFatalHibernateException e) {
				// Only WaFatalHibernateException is caught; after it is logged the request still
				// goes down the chain. Any unchecked exception from this block propagates instead
				// and skips chain.doFilter.
				logger.error("LogFilter",e);
			}
		}

		chain.doFilter(req, resp);
	}

	public void init(FilterConfig config) throws ServletException {
		try {
			//Récupération du logger
			logger = Logger.getLogger(Util.getClassShortName(this.getClass()));
		} catch (Exception e) {
			System.out.println("Unable to instantiate logger");
		}
	}
}
