/*
 * Cached module of the test site. executeTime prints a value that differs on each real execution,
 * so a repeated answer shows that the cache served it; executeFlush invalidates the cache entry
 * named by the key parameter, an empty key if the parameter is absent.
 */
package com.valbelix.action;

import com.valbelix.core.action.base.WaPageActions;
import com.valbelix.core.cache.CacheInt;
import com.valbelix.core.exception.WaActionException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The test site's cached module (rule ceiPgDemoCache of CacheRules). */
public class DemoCacheActions extends WaPageActions {
	public DemoCacheActions(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
		super(req, resp);
	}

	public String executeTime() throws Exception {
		// The content type and charset are set before getWriter, so the writer uses them.
		resp.setContentType("text/plain;charset=ISO-8859-1");
		resp.getWriter().print("t" + System.nanoTime());
		return AR_NONE;
	}

	public String executeFlush() throws Exception {
		CacheInt.getInstance(config).invalidate(getWaParam("key", ""));
		return AR_NONE;
	}
}
