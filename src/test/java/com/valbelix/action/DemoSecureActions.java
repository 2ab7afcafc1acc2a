/*
 * Secured module of the test site, guarded by the URI rules that Seed inserts. executeHome prints
 * three access checks for the user in the session; executeOpen prints fixed text.
 */
package com.valbelix.action;

import com.valbelix.core.action.base.WaPageActions;
import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.security.ACx_Ctrl;
import com.valbelix.core.security.ACx_User;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The test site's secured module (rules of Seed). */
public class DemoSecureActions extends WaPageActions {
	public DemoSecureActions(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
		super(req, resp);
	}

	public String executeHome() throws IOException {
		// Null when the client never logged in, for example through DemoLoginActions.executeAs.
		ACx_User user = (ACx_User) session.getAttribute("ac_user_" + site);
		ACx_Ctrl ctrl = ACx_Ctrl.getInstance();
		// Prints HOME then three booleans: READ on ADMIN, UPDATE on ADMIN, manager profile; Seed
		// grants manager READ but not UPDATE, so the first two tell the rights apart.
		resp.getWriter().print("HOME " + ctrl.hasRight(user, "ADMIN", "READ") + " " + ctrl.hasRight(user, "ADMIN", "UPDATE")
				+ " " + ctrl.hasProfile(user, "manager"));
		return AR_NONE;
	}

	public String executeOpen() throws IOException {
		resp.getWriter().print("OPEN");
		return AR_NONE;
	}
}
