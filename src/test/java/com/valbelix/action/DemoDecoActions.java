/*
 * Module of the test site with its own layouts. executeShow returns AR_NOTEMPLATE;
 * executePrintMode writes nothing and stores layoutSuffix "print" in the session, where it stays
 * for that client's following requests.
 */
package com.valbelix.action;

import com.valbelix.core.action.base.WaPageActions;
import com.valbelix.core.exception.WaActionException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The test site's module with its own layouts (/demo/deco/layout.jsp, print.jsp). */
public class DemoDecoActions extends WaPageActions {
	public DemoDecoActions(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
		super(req, resp);
	}

	public String executeShow() {
		return AR_NOTEMPLATE;
	}

	public String executePrintMode() {
		setAttr("layoutSuffix", "print", Scope.SESSION);
		return AR_NONE;
	}
}
