/*
 * Runs one web request through an action class that is found by reflection from the site and
 * module names. It calls the class's optional preExecute, then the action method, then
 * postExecute, and renders the returned template: pages through the layout, components by
 * inclusion. The constructor chooses the layout name and publishes a WaLayoutManager on the
 * request. lookUpAndExecuteAction or lookUpAndExecuteComponent then drive the flow, and invoke
 * handles method choice, the Hibernate session and transaction, and the control exceptions that
 * forward, redirect or stop. When a cache is available, a hit is printed directly; a miss is
 * buffered in a BufferedHttpResponseWrapper and then stored.
 */
package com.valbelix.core.tools;

import com.activeidea.utils.StringTools;
import com.valbelix.core.action.base.WaBaseActions;
import com.valbelix.core.action.base.WaComponentActions;
import com.valbelix.core.action.base.WaPageActions;
import com.valbelix.core.cache.BufferedHttpResponseWrapper;
import com.valbelix.core.cache.CacheEntryInfo;
import com.valbelix.core.cache.CacheInt;
import com.valbelix.core.exception.WaForwardErrorException;
import com.valbelix.core.exception.WaForwardException;
import com.valbelix.core.exception.WaRedirectException;
import com.valbelix.core.exception.WaRedirectURLException;
import com.valbelix.core.exception.WaStopException;
import com.valbelix.core.hibernate.HibernateUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class Forward {
	/**
	 * Used by getLayoutName when neither the request nor the session carries a layoutSuffix
	 * attribute.
	 */
	public final static String DEFFAULT_LAYOUT_NAME = "layout";
	protected String layoutName;
	protected String siteName;
	protected String moduleName;
	protected String actionName;
	
	protected HttpServletRequest req;
	/**
	 * This field is reassigned to a BufferedHttpResponseWrapper on a cache miss, so invoke,
	 * forwardLayout and includeJSP write to the buffer from then on.
	 */
	protected HttpServletResponse resp;
	
	protected WaLayoutManager layoutManager;
	/**
	 * Named after Util's short class name. Both lookUp methods shadow it with a local logger named
	 * after Forward, so only invoke, getLayoutName and forwardLayout log under this one.
	 */
	protected Logger logger = Logger.getLogger(Util.getClassShortName(Util.class));
	protected WaProperties config;
	
	public Forward(String siteName, String moduleName, String actionName, HttpServletRequest req,
			HttpServletResponse resp) {
		this.siteName = siteName;
		this.moduleName = moduleName;
		this.actionName = actionName;
		this.req = req;
		this.resp = resp;
		// req must already be set here because getLayoutName reads it, and layoutName must exist
		// before the WaLayoutManager is built from it.
		this.layoutName = getLayoutName();
		this.layoutManager = new WaLayoutManager(siteName, moduleName, actionName, layoutName);
		// The static error method reads the layoutManager attribute back to find the layout's
		// error template.
		req.setAttribute("layoutManager", layoutManager);
		req.setAttribute("layoutAttributes", layoutManager.getAttributes());
		this.config = WaConfigContext.getInstance().getMainConfigFile(); 
	}
	
	/**
	 * The request attribute layoutSuffix wins over the session attribute; with neither, "layout"
	 * is used. getSession() without arguments creates a session when none exists.
	 */
	private String getLayoutName() {
		String value;
		if(req != null && req.getAttribute("layoutSuffix") != null) {
			value = (String)req.getAttribute("layoutSuffix");
			logger.debug("layout name in request attribute :" + value + ":");
		}else if(req.getSession() != null && req.getSession().getAttribute("layoutSuffix") != null) {
			value = (String)req.getSession().getAttribute("layoutSuffix");
			logger.debug("layout name in session attribute :" + value + ":");
		}else{
			value = DEFFAULT_LAYOUT_NAME;
			logger.debug("deffault layout name :" + value + ":");
		}
		logger.debug("layoutSuffix :" + value + ":");
		return value;
	}

	// Escapes text written into the inline HTML error messages
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// Ampersands are replaced first so the entities added by the later replacements are not
		// escaped again, e.g. "<b>" becomes "&lt;b&gt;". Null input returns null, which
		// concatenation prints as "null".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	public void lookUpAndExecuteAction() throws ServletException, IOException {
		Logger logger = Logger.getLogger(Util.getClassShortName(Forward.class));
		CacheInt cache = null;
		CacheEntryInfo cei = null;
		boolean useCache = false;
		// Error pages and the final buffered output go to realResp because the resp field may
		// become the wrapper below.
		HttpServletResponse realResp = resp; // the client's response, also when the output is buffered
		
		// Any failure while obtaining the cache is only logged and the request continues uncached.
		// Caching is used only when an entry info with a non-null key is built.
		try {
			cache = CacheInt.getInstance(WaConfigContext.getInstance().getMainConfigFile());
			if (cache!=null && cache.isAvailable()) {
				cei = cache.buildCacheEntryInfo(CacheEntryInfo.TYPE_PAGE, siteName, moduleName, actionName);
				if (cei!=null && cei.getKey()!=null) {
					useCache=true;
				}
			}
		} catch (Exception e) {
			logger.error("Error getting cache: ", e);
		}
		
		if(useCache) {
			String output = cache.get(cei.getKey());
			if (output!=null) {
				// Page entries are stored with a content-info string ahead of the body (see the
				// put at the end). This call applies that string to the response and returns the
				// text that is printed.
				output = CacheEntryInfo.setContentInfoForPageCache(resp, output);
				resp.getWriter().print(output);
				return;
			}
			// The action is constructed with this wrapper, so both the action and the JSPs write
			// into the buffer that is read back after rendering.
			resp = new BufferedHttpResponseWrapper(resp);
		}
		
		String templateJspName = "";
		try {
			String packageName = "com.valbelix.action.";
			// The class name is the fixed package, upperCaseFirstChar of the site,
			// upperCaseFirstChar of the module, and "Actions", concatenated in that order.
			String actionsClassName = packageName
					+ Util.upperCaseFirstChar(siteName) + Util.upperCaseFirstChar(moduleName) + "Actions";
			Class<?> actionsClass = Class.forName(actionsClassName);
			
			Class[] argDef = { HttpServletRequest.class, HttpServletResponse.class };
			Object[] argVal = { req, resp };
			
			// The class needs a public (HttpServletRequest, HttpServletResponse) constructor;
			// without one, NoSuchMethodException leads to the 404 branch. A class that is not a
			// WaPageActions fails the cast and goes to the 500 branch.
			WaPageActions actions = (WaPageActions) actionsClass.getConstructor(argDef).newInstance(
					argVal);
			
			// pre execute if exist
			try {
				// getMethod finds only public methods. An exception thrown inside preExecute or
				// postExecute arrives wrapped here, outside invoke's handling, so it ends in the
				// 500 branch even if it is a forward or stop exception.
				Method action = actionsClass.getMethod("preExecute", new Class[] {});
				action.invoke(actions, new Object[] {});
			} catch(NoSuchMethodException e) {
			}

			// null when the action ended with a handled forward, redirect or stop exception, so
			// nothing is rendered below.
			templateJspName = invoke(actionsClass,actions,false);
			
			// post execute if exist
			try {
				Method action = actionsClass.getMethod("postExecute", new Class[] {});
				action.invoke(actions, new Object[] {});
			} catch(NoSuchMethodException e) {
			}
			
		} catch (ClassNotFoundException e) {
			String errorMessage = "Site or module not found in lookup/execute page action for URI "
					+ siteName + "/" + moduleName + "/" + actionName;
			// The error is logged only when StringTools.toInt, given the property
			// logger.lookUpAndExecuteAction and fallback argument 1, yields 1.
			if(StringTools.toInt(config.getProperty("logger.lookUpAndExecuteAction"), 1)==1) {
				logger.error(errorMessage, e);
			}
			// The method returns before the cache put, so error pages are never cached and the
			// buffered output is dropped.
			e404(req, realResp, errorMessage, e);
			return;
		} catch (NoSuchMethodException e) {
			String erroMessage = "Page action not found in lookup/execute page action URI "
					+ siteName + "/" + moduleName + "/" + actionName;
			if(StringTools.toInt(config.getProperty("logger.lookUpAndExecuteAction"), 1)==1) {
				logger.error(erroMessage);
			}
			e404(req, realResp, erroMessage, e);
			return;
		} catch (Throwable t) {
			String errorMessage = "Error in lookup/execute page action for URI " + siteName
					+ "/" + moduleName + "/" + actionName;
			if(StringTools.toInt(config.getProperty("logger.lookUpAndExecuteAction"), 1)==1) {
				logger.error(errorMessage, t);
				if (t.getCause() != null) {
					logger.error("Cause : ", t.getCause());
				}
			}
			e500(req, realResp, errorMessage, t);
			return;
		}

		try {
			String actionForJSP = getActionForJSP(actionName);

			try {
				// There are three outcomes. AR_NOTEMPLATE renders the layout alone. A non-empty
				// name other than AR_NONE becomes actionForJSP + upperCaseFirstChar(name) +
				// ".jsp". null, "" or AR_NONE renders nothing and only commits.
				if(WaPageActions.AR_NOTEMPLATE.equals(templateJspName)){
					logger.debug("Display layout without template");
					forwardLayout("", true);
				}else if(templateJspName != null && !"".equals(templateJspName) && !WaBaseActions.AR_NONE.equals(templateJspName)) {
					templateJspName = actionForJSP + Util.upperCaseFirstChar(templateJspName) + ".jsp";
					logger.debug("Forward to " + templateJspName);
					forwardLayout(templateJspName, false);
				}
				HibernateUtil.commitTransaction();
			} catch (Throwable t) {
				// A rendering failure rolls back and is rethrown so the outer catch can report it.
				HibernateUtil.rollbackTransaction();
				throw t;
			}
		} catch (Throwable t) {
			String errorMessage = "Error in layout " + layoutManager.getLayoutPath()
					+ " or page template " + templateJspName + " for URI "
					+ siteName + "/" + moduleName + "/" + actionName;
			logger.error(errorMessage, t);
			if (t.getCause() != null) {
				logger.error("Cause : ", t.getCause());
			}
			// This writes to resp, so on a cache miss the banner goes into the buffered output and
			// is cached with it.
			resp.getWriter().println("<b style='color:FFFFFF;background-color:#FF0000;'>" + escapeHtml(errorMessage) + "</b><br/>");
		}
		
		if (useCache) {
			String result = new String(((BufferedHttpResponseWrapper)resp).getOutput());
			// The stored value is the content-info string followed by the body; the client
			// receives only the body here.
			cei.setValue(CacheEntryInfo.buildContentInfoStringForPageCache(resp) + result);
			cache.put(cei);
			realResp.getWriter().print(result);
		}
	}

	/**
	 * Follows the page flow with some differences. There is no content-info prefix in the cache.
	 * Lookup failures print an inline banner instead of an error page. Templates are included from
	 * the module's components folder, and no transaction is committed here.
	 */
	public void lookUpAndExecuteComponent() throws IOException {
		Logger logger = Logger.getLogger(Util.getClassShortName(Forward.class));
		CacheInt cache = null;
		CacheEntryInfo cei = null;
		boolean useCache = false;
		HttpServletResponse realResp = resp; // the client's response, also when the output is buffered
		try {
			cache = CacheInt.getInstance(WaConfigContext.getInstance().getMainConfigFile());
			if (cache!=null && cache.isAvailable()) {
				cei = cache.buildCacheEntryInfo(CacheEntryInfo.TYPE_COMPONENT, siteName, moduleName, actionName);
				if (cei !=null && cei.getKey()!=null) {
					useCache=true;
				}
			}
		} catch (Exception e) {
			logger.error("Error getting cache: ", e);
		}
		
		if(useCache) {
			String output = cache.get(cei.getKey());
			if (output !=null) {
				resp.getWriter().print(output);
				return;
			}
			resp = new BufferedHttpResponseWrapper(resp);
		}
		
		String templateJspName = ""; // "" = no template
		try {
			String packageName = "com.valbelix.action.component.";
			// The same naming scheme as for pages, but under the component package and with the
			// suffix "Components".
			String actionsClassName = packageName
					+ Util.upperCaseFirstChar(siteName) + Util.upperCaseFirstChar(moduleName) + "Components";

			Class actionsClass = Class.forName(actionsClassName);
			
			Class[] argDef = { HttpServletRequest.class, HttpServletResponse.class };
			Object[] argVal = { req, resp };
			WaComponentActions actions = (WaComponentActions) actionsClass.getConstructor(argDef).newInstance(
					argVal);
			
			// pre execute if exist
			try {
				Method action = actionsClass.getMethod("preExecute", new Class[] {});
				action.invoke(actions, new Object[] {});
			} catch(NoSuchMethodException e) {
			}

			templateJspName = invoke(actionsClass, actions,true);
			
			// post execute if exist
			try {
				Method action = actionsClass.getMethod("postExecute", new Class[] {});
				action.invoke(actions, new Object[] {});
			} catch(NoSuchMethodException e) {
			}
			
		} catch (ClassNotFoundException e) {
			String errorMessage = "Site or module not found in lookup/execute component action for URI "
					+ siteName + "/" + moduleName + "/" + actionName;
			logger.error(errorMessage, e);
			// All three lookup failures write to realResp and return before the cache put, so they
			// are never cached.
			realResp.getWriter().println("<b style='color:FFFFFF;background-color:#FF0000;'>" + escapeHtml(errorMessage) + "</b><br/>");
			return;
		} catch (NoSuchMethodException e) {
			String errorMessage = "Action " + actionName
					+ " not found in lookup/execute component action for URI "
					+ siteName + "/" + moduleName + "/" + actionName;
			logger.error(errorMessage, e);
			realResp.getWriter().println("<b style='color:FFFFFF;background-color:#FF0000;'>" + escapeHtml(errorMessage) + "</b><br/>");
			return;
		} catch (Throwable t) {
			String errorMessage = "Error in lookup/execute component action for URI "
					+ siteName + "/" + moduleName + "/" + actionName;
			logger.error(errorMessage, t);
			realResp.getWriter().println("<b style='color:FFFFFF;background-color:#FF0000;'>" + escapeHtml(errorMessage) + "</b><br/>");
			return;
		}

		try {
			String actionForJSP = getActionForJSP(actionName);

			// Unlike pages there is no AR_NOTEMPLATE case; null, "" or AR_NONE includes nothing.
			if(templateJspName != null && !"".equals(templateJspName)  && !WaBaseActions.AR_NONE.equals(templateJspName)) {
				templateJspName = actionForJSP + Util.upperCaseFirstChar(templateJspName) + ".jsp";
				includeJSP(templateJspName);
			}
		} catch (Throwable t) {
			String errorMessage = "Error in component template " + templateJspName + " for URI "
					+ siteName + "/" + moduleName + "/" + actionName;
			logger.error(errorMessage, t);
			resp.getWriter().println("<b style='color:FFFFFF;background-color:#FF0000;'>" + escapeHtml(errorMessage) + "</b><br/>");
		}
		
		if (useCache) {
			String result = new String(((BufferedHttpResponseWrapper)resp).getOutput());
			cei.setValue(result);
			cache.put(cei);
			realResp.getWriter().print(result);
		}
	}
	
	/**
	 * Uses the first public no-argument method found, in this order: execute<Action>, then
	 * execute<Action>HSess with a Hibernate session, then execute<Action>HTrans inside a
	 * transaction.
	 */
	protected String invoke(Class actionsClass, WaBaseActions actions, boolean component) throws Throwable {
		String templateJspName = null;
		
		try {
			String methodName = "execute" + Util.upperCaseFirstChar(actionName);
			Method action = null;
			// Reaches 3 only when all three lookups fail; a failing invoke does not count.
			int notFoundCounter = 0;
			
			try {
				action = actionsClass.getMethod(methodName, new Class[] {});
				logger.debug("Invoke method " + actionName + " in class " + actionsClass.getName());
				
				// Execute action
				templateJspName = (String) action.invoke(actions, new Object[] {});
				logger.debug("Action return " + templateJspName);
			} catch(NoSuchMethodException e) {
				notFoundCounter++;
			}
			
			// action is assigned only after a successful getMethod, so once a variant is found the
			// later variants are skipped, even if invoking it threw.
			if(action == null) {
				try {
					String hSessMethodName = methodName+"HSess";
					action = actionsClass.getMethod(hSessMethodName, new Class[] {});
					
					Session hSession = null;
					try {
						hSession = HibernateUtil.getSession();
						actions.setHSession(hSession);
						logger.debug("Invoke method " + hSessMethodName + " in class " + actionsClass.getName());
						// Execute action
						templateJspName = (String) action.invoke(actions, new Object[] {});
						logger.debug("Action return " + templateJspName);
					} finally {
						// Flushes even when the action throws. No transaction is begun for the
						// HSess variant.
						hSession.flush();
					}
				} catch(NoSuchMethodException e) {
					notFoundCounter++;
				}
			}
			
			if(action == null) {
				try {
					action = actionsClass.getMethod(methodName+"HTrans", new Class[] {});
					
					Session hSession = null;
					try {
						// Mark transaction
						HibernateUtil.beginTransaction();
						
						hSession = HibernateUtil.getSession();
						actions.setHSession(hSession);
						logger.debug("Invoke method " + actionName + " in class " + actionsClass.getName());
						// Execute action
						templateJspName = (String) action.invoke(actions, new Object[] {});
						logger.debug("Action return " + templateJspName);
						
						HibernateUtil.commitTransaction();
					} catch (InvocationTargetException e) {
						// A stop request still commits, any other error rolls back
						Throwable targetException = e.getTargetException();
						if(targetException instanceof WaStopException) {
							HibernateUtil.commitTransaction();
						} else {
							HibernateUtil.rollbackTransaction();
						}
						
						// Rethrown so the outer catch below treats a stop or other control
						// exception like those from the other variants.
						throw e;
					} catch (Exception e) {
						// Covers non-invocation failures such as IllegalAccessException; they are
						// rethrown past the outer catch to the caller's Throwable branch.
						HibernateUtil.rollbackTransaction();
						throw e;
					}
				} catch(NoSuchMethodException e) {
					notFoundCounter++;
				}
			}

			// An empty-message NoSuchMethodException becomes a 404 for pages and an inline banner
			// for components.
			if(notFoundCounter == 3) {
				throw new NoSuchMethodException("");
			}
		} catch (InvocationTargetException e) {
			Throwable targetException = e.getTargetException();
			if (targetException instanceof WaForwardException) {
				String siteName = ((WaForwardException) targetException).getSite();
				String moduleName = ((WaForwardException) targetException).getModule();
				String actionName = ((WaForwardException) targetException).getAction();
				logger.debug("Forward to " + siteName + "/" + moduleName + "/" + actionName);
				if(!component) {
					// The nested Forward shares req and the current resp, possibly the wrapper, so
					// its output lands in this request's buffer. It replaces the layoutManager
					// request attributes and does its own cache lookup.
					Forward f = new Forward(siteName, moduleName, actionName, req, resp);
					f.lookUpAndExecuteAction();
				} else {
					Forward f = new Forward(siteName, moduleName, actionName, req, resp);
					f.lookUpAndExecuteComponent();
				}
			} else if (targetException instanceof WaRedirectException) {
				String URI = ((WaRedirectException) targetException).getURI();
				String URL = URLParser.buildURLActionFromURI(URI, req);
				logger.debug("Redirect to URL " + URL + " (apply URL Rewritting if needed)");
				// Sent on resp, which is the buffering wrapper on a cache miss.
				resp.sendRedirect(URL);
			} else if (targetException instanceof WaRedirectURLException) {
				String URL = ((WaRedirectURLException) targetException).getURL();
				logger.debug("Redirect to URL " + URL + " (do not apply URL Rewritting)");
				resp.sendRedirect(URL);
			} else if (targetException instanceof WaForwardErrorException) {
				logger.debug("Error page already sent");
			} else if (targetException instanceof WaStopException) {
				logger.debug("Process stopped by the action");
			} else {
				logger.debug(targetException.getClass().getName() + " threw");
				// Other exceptions are rethrown unwrapped, so the caller logs them and answers
				// with a 500 or an inline banner.
				throw targetException;
			}
		}
		return templateJspName;
	}

	protected String getActionForJSP(String actionName) {
		// A one-shot override: it is removed once read, so a later call or a nested Forward falls
		// back to actionName.
		String actionForJSP = (String) req.getAttribute("actionForJSP");
		if (actionForJSP == null) {
			actionForJSP = actionName;
		} else {
			req.removeAttribute("actionForJSP");
		}
		return actionForJSP;
	}
	
	public void includeJSP(String template) throws ServletException, IOException {
		// For example, site a, module b and template xY.jsp give the dispatcher path
		// /a/b/components/xY.jsp.
		String compTemplate = siteName + "/" + moduleName + "/components/" + template;
		req.setAttribute("compTemplate", compTemplate);
		RequestDispatcher dispatch = req.getRequestDispatcher("/" + compTemplate);
		dispatch.include(req, resp);
		// The compTemplate attribute is visible only while the JSP is being included.
		req.removeAttribute("compTemplate");
	}
	
	protected void forwardLayout(String templateJspName, boolean noTemplate) throws ServletException, IOException {
		if(noTemplate) {
			req.removeAttribute("template");
		} else {
			// Stored without a leading slash for the layout JSP to read; the dispatcher targets
			// the layout path, not this template.
			String template = siteName + "/" + moduleName + "/" + templateJspName;
			req.setAttribute("template", template);
		}
		String path = layoutManager.getLayoutPath();
		// With no layout path, only an error is logged and nothing is written to the response.
		if (path != null) {
			RequestDispatcher dispatch = req.getRequestDispatcher(path);

			if(noTemplate) {
				logger.debug("Display layout " + path + " without template");
			} else {
				logger.debug("Display template " + siteName + "/" + moduleName + "/"
						+ templateJspName + " with layout " + path);
			}
			
			dispatch.forward(req, resp);
		} else {
			logger.error("No layout found to display template " + siteName + "/" + moduleName
					+ "/" + templateJspName + " with WebContent path "
					+ WaConfigContext.getInstance().getMainConfigFile().getProperty("webcontent.path"));
		}
		// Runs after the forward returns, so the template attribute does not leak into later
		// dispatches on the same request.
		req.removeAttribute("template");
	}
	
	// Utilise l'attribut layoutManager pour accéder au template d'erreur du layout en cours
	public static void e404(HttpServletRequest req, HttpServletResponse resp, String message) throws ServletException, IOException {
		error(req,resp,404,message);
	}
	
	public static void e404(HttpServletRequest req, HttpServletResponse resp, String message, Throwable t) throws ServletException, IOException {
		error(req,resp,404,message, t);
	}
	
	public static void e403(HttpServletRequest req, HttpServletResponse resp, String message) throws ServletException, IOException {
		error(req,resp,403,message);
	}
	
	public static void e403(HttpServletRequest req, HttpServletResponse resp, String message, Throwable t) throws ServletException, IOException {
		error(req,resp,403,message, t);
	}
	
	public static void e500(HttpServletRequest req, HttpServletResponse resp, String message) throws ServletException, IOException {
		error(req,resp,500,message);
	}
	
	public static void e500(HttpServletRequest req, HttpServletResponse resp, String message, Throwable t) throws ServletException, IOException {
		error(req,resp,500,message, t);
	}
	
	public static void error(HttpServletRequest req, HttpServletResponse resp, int errorCode, String message) throws ServletException, IOException {
		// Set by the Forward constructor. Without it, for instance when called before any Forward
		// exists, /error.jsp is used.
		WaLayoutManager layoutManager = (WaLayoutManager) req.getAttribute("layoutManager");
		resp.setStatus(errorCode);
        req.setAttribute("errorCode", ""+errorCode);
        req.setAttribute("errorMessage", message);
		RequestDispatcher dispatch = req.getRequestDispatcher(layoutManager != null?layoutManager.getErrorTemplatePath():"/error.jsp");
		// As with any RequestDispatcher forward, this throws IllegalStateException if the response
		// is already committed.
		dispatch.forward(req, resp);
	}
	
	public static void error(HttpServletRequest req, HttpServletResponse resp, int errorCode, String message, Throwable t) throws ServletException, IOException {
		// Set before forwarding so the error template can read the exception.
		req.setAttribute("exception", t);
		error(req,resp,errorCode, message);
	}
}
