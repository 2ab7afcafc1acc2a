/*
 * Login and access-denied actions named by every rule in Seed, each answering plain text, and an
 * action that logs the client in as any user id. That action puts a proxy user into the session
 * attribute the secured module reads for this site.
 */
package com.valbelix.action;

import com.valbelix.core.action.base.WaPageActions;
import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.security.ACx_User;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The test site's login and access-denied actions, and a way to log in as a user id. */
public class DemoLoginActions extends WaPageActions {
	public DemoLoginActions(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
		super(req, resp);
	}

	public String executeForm() throws IOException {
		// Prints the stored return target, so a test can see where the login would send the user
		// back.
		resp.getWriter().print("LOGIN " + backURIAction);
		return AR_NONE;
	}

	public String executeDenied() throws IOException {
		resp.getWriter().print("DENIED");
		return AR_NONE;
	}

	public String executeAs() throws IOException {
		// A missing or non-numeric id gives 0.
		final int id = getWaParamInt("id", 0);
		// The proxy answers getUserid and hashCode with the id, getLogin with "user" plus the id,
		// equals by identity, and null for every other method; id 1 gives login "user1", the
		// manager of Seed.
		ACx_User user = (ACx_User) Proxy.newProxyInstance(ACx_User.class.getClassLoader(), new Class[] { ACx_User.class },
				(proxy, method, args) -> "getUserid".equals(method.getName()) || "hashCode".equals(method.getName()) ? (Object) id
						: "getLogin".equals(method.getName()) ? "user" + id
						: "equals".equals(method.getName()) ? (Object) (proxy == args[0]) : null);
		session.setAttribute("ac_user_" + site, user);
		resp.getWriter().print("OK");
		return AR_NONE;
	}
}
