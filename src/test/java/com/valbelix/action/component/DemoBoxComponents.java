/*
 * Components of the test site, each rendered by its matching Success JSP; executeHello joins two
 * component parameters into one attribute.
 */
package com.valbelix.action.component;

import com.valbelix.core.action.base.WaComponentActions;
import com.valbelix.core.exception.WaActionException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The test site's components: /demo/box/components/<action>Success.jsp */
public class DemoBoxComponents extends WaComponentActions {
	public DemoBoxComponents(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
		super(req, resp);
	}

	public String executeHello() {
		// who=ann and n=2 give "ann2"; with neither given, "nobody0".
		setAttr("who", getWaCompParam("who", "nobody") + getWaCompParamInt("n", 0));
		return AR_SUCCESS;
	}
}
