package com.valbelix.action;

import com.valbelix.core.action.base.WaRestActions;
import com.valbelix.core.exception.WaActionException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The test site's REST action: answers the list it receives, with one more item. */
public class DemoRestActions extends WaRestActions {
	public DemoRestActions(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
		super(req, resp);
	}

	public String executeEcho() throws Exception {
		// The body must decode to a modifiable list. Anything else fails here, on the cast or on
		// add.
		List<String> list = (List<String>) bodyRequestToObject();
		list.add("pong");
		objectToBodyResponse(list);
		return AR_NONE;
	}
}
