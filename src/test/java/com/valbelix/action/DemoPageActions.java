/*
 * Page actions of the test site covering each way an action can end: a template, no template,
 * direct printing, a stop, a forward, redirects, an error status or an exception. Others exercise
 * the Hibernate transaction on success, stop and failure, multi-valued parameters, authentication
 * flags at four levels, form binding and the Hibernate interceptor's stamps. preExecute and
 * postExecute set request attributes around the actions, and postExecute also records the action
 * name in the session.
 */
package com.valbelix.action;

import com.valbelix.core.action.base.WaPageActions;
import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.exception.WaStopException;
import com.valbelix.core.hibernate.WaHibernateInterceptor;
import com.valbelix.core.mlrs.MlrsUrl;

import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The test site's page actions: /demo/page/<action>.do */
public class DemoPageActions extends WaPageActions {
	public DemoPageActions(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
		super(req, resp);
	}

	public void preExecute() {
		setAttr("pre", "before");
	}

	public void postExecute() {
		setAttr("post", "after");
		setAttr("postExecuted", action, Scope.SESSION);
	}

	/**
	 * Returns AR_NONE so an action can end with return print(...).
	 */
	private String print(Object text) throws IOException {
		resp.getWriter().print(text);
		return AR_NONE;
	}

	public String executeShow() {
		setAttr("name", getWaParam("name", "nobody"));
		return AR_SUCCESS;
	}

	public String executeMls() {
		return AR_SUCCESS;
	}

	public String executeLinks() {
		return AR_SUCCESS;
	}

	public String executeParts() {
		return AR_SUCCESS;
	}

	public String executeBare() {
		return AR_NOTEMPLATE;
	}

	public String executeSilent() throws IOException {
		// A missing or non-numeric n prints "silent -1".
		return print("silent " + getWaParamInt("n", -1));
	}

	public String executeRenamed() {
		// The action name becomes show, so what is resolved from the name after this uses show,
		// with name "renamed".
		setAction("show");
		setAttr("name", "renamed");
		return AR_SUCCESS;
	}

	public String executeBoom() {
		throw new IllegalStateException("boom");
	}

	public String executeGone() throws Exception, WaStopException {
		forwardError(410, "gone");
		return AR_SUCCESS;
	}

	public String executeHalt() throws Exception, WaStopException {
		// Prints first, then throws WaStopException to end processing.
		print("halted");
		throw new WaStopException();
	}

	public String executeGo() throws Exception, WaStopException {
		forward("demo", "page", "show");
		return null;
	}

	public String executeAway() throws Exception, WaStopException {
		redirect("demo/page/show/name/away");
		return null;
	}

	public String executeOut() throws Exception, WaStopException {
		redirectURL("http://example.org/out");
		return null;
	}

	// HTrans: the row stays when the action ends or stops, it goes when the action fails
	public String executeSaveHTrans() throws Exception, WaStopException {
		// The row's URL is "/tx/" plus the mode, so executeCountHSess can count the rows of each
		// mode apart: "fail" throws after persist, "stop" redirects after persist, any other mode
		// prints "saved".
		String mode = getWaParam("mode", "");
		MlrsUrl url = new MlrsUrl();
		url.setUrlInternal("/tx/" + mode);
		hSession.persist(url);
		if ("fail".equals(mode)) {
			throw new IllegalStateException("rollback");
		}
		if ("stop".equals(mode)) {
			redirect("demo/page/silent");
		}
		return print("saved");
	}

	public String executeCountHSess() throws IOException {
		// Counts rows for the same "/tx/<mode>" URL as executeSaveHTrans; the count prints as a
		// number such as 1.
		return print(hSession.createQuery("select count(u) from MlrsUrl u where u.urlInternal = :url")
				.setString("url", "/tx/" + getWaParam("mode", "")).uniqueResult());
	}

	public String executeParams() throws IOException {
		// All values of k joined by commas: k=a&k=b prints "a,b".
		return print(String.join(",", waParams.get("k")));
	}

	public String executeAuth() throws IOException {
		String level = getWaParam("level", "");
		boolean value = getWaParamBoolean("value", false);
		// The level picks root, site, module or action scope; any other level changes nothing, and
		// the flag as it then stands is printed.
		if ("root".equals(level)) {
			setAuthenticate(value);
		} else if ("site".equals(level)) {
			setAuthenticate(site, value);
		} else if ("module".equals(level)) {
			setAuthenticate(site, module, value);
		} else if ("action".equals(level)) {
			setAuthenticate(site, module, action, value);
		}
		return print(isAuthenticate());
	}

	public String executeForm() throws Exception, WaStopException {
		MlrsUrl bean = new MlrsUrl();
		// Binds the form fields for prefix "p", then prints five bean properties joined by "|",
		// the date as yyyy-MM-dd.
		formToBean(bean, "p");
		return print(bean.getUrlInternal() + "|" + bean.getPriority() + "|" + bean.getIsCurrenturl() + "|"
				+ new SimpleDateFormat("yyyy-MM-dd").format(bean.getCreatedon()) + "|" + bean.getUrlExternal());
	}

	// The interceptor stamps the rows that the action saves, then its own states are shown
	public String executeStampHTrans() throws Exception, WaStopException {
		MlrsUrl url = new MlrsUrl();
		url.setUrlInternal("/stamp");
		hSession.persist(url);
		// The state arrays line up with the names: index 0 holds the time, index 1 the user.
		String[] names = { "createdOn", "createdBy" };
		Object[] state = new Object[2];
		new WaHibernateInterceptor().onSave(url, null, state, names, null);
		Object[] current = new Object[2];
		new WaHibernateInterceptor().onFlushDirty(url, null, current, new Object[2], new String[] { "modifiedOn", "modifiedBy" }, null);
		// Prints whether persist stamped createdon, then what onSave and onFlushDirty put into
		// their state arrays.
		return print((url.getCreatedon() != null) + "|" + (state[0] != null) + "|" + state[1] + "|" + (current[0] != null) + "|" + current[1]);
	}
}
