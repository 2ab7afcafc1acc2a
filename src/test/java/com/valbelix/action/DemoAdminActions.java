/*
 * Admin pages of the test site over AcxUserprofile rows, kept by whereClause to adminuserid 100
 * and above, shown two per page and searched by profile with a like pattern. The extra actions
 * reuse the base class's display actions after changing the ordering, the where clause or the
 * search parameters, and setAction renames the action so the displayList or displayItem template
 * renders. Other overrides give the rows to export, persist imported rows, and record the profile
 * of a deleted bean in the session.
 */
package com.valbelix.action;

import com.valbelix.core.action.base.WaAdminPageActions;
import com.valbelix.core.exception.WaStopException;
import com.valbelix.core.security.AcxLog;
import com.valbelix.core.security.AcxUserprofile;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Criteria;

/** The test site's admin pages, over the user profiles of ids 100 and more. */
public class DemoAdminActions extends WaAdminPageActions<AcxUserprofile> {
	public DemoAdminActions(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		super(req, resp);
		beanClass = AcxUserprofile.class;
		idName = "id";
		actionListName = "displayList";
		whereClause = "bean.adminuserid >= 100";
		searchWhereClause = "bean.profile like :searchTerm";
		// With three rows, page 1 shows alpha and beta and page 2 shows gamma, as AdminTest
		// checks.
		setPageSize(2);
	}

	public String executeOrderedListHTrans() throws Exception, WaStopException {
		// A fixed descending profile order, so alpha, beta, gamma lists as gamma then beta on the
		// first page.
		orderBy = new String[] { "bean.profile desc" };
		setAction("displayList");
		return executeDisplayListHTrans();
	}

	public String executeSortedListHTrans() throws Exception, WaStopException {
		// The request's search and order parameters are loaded first; AdminTest shows a
		// non-property order text being left out.
		initDisplayListAndloadSearchParam();
		setAction("displayList");
		return executeDisplayListHTrans();
	}

	public String executeAnyItemHTrans() throws Exception, WaStopException {
		// Clearing the where clause lets this action show a row outside the 100-and-above range,
		// and the search parameter does not hide it.
		whereClause = null;
		setAction("displayItem");
		return executeDisplayItemHTrans();
	}

	// An imported timestamp, as setBean reads it
	public String executeImportedDate() throws Exception {
		AcxLog log = new AcxLog();
		// Only the createdon property is read from the "at" parameter, then printed back in the
		// same pattern, so the response equals the text sent.
		setBean(log, waParam.get("at"), new String[] { "createdon" });
		resp.getWriter().print(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(log.getCreatedon()));
		return AR_NONE;
	}

	protected void deleteEx() {
		// AdminTest finds the last deleted profile here in the session.
		session.setAttribute("deleteEx", bean.getProfile());
	}

	public String executeCriteriaHTrans() {
		initDisplayListAndloadSearchParam();
		Criteria criteria = hSession.createCriteria(AcxUserprofile.class);
		// Both criteria get the same restrictions, so the row count and the shown page come from
		// the same filter; s_profile=GAM finds gamma in AdminTest.
		Criteria countCriteria = hSession.createCriteria(AcxUserprofile.class);
		addCriteria(criteria, countCriteria, "profile", CRITERIA_TYPE_STRING);
		addCriteria(criteria, countCriteria, "adminuserid", CRITERIA_TYPE_INTEGER);
		return doCriteriaSearchHTrans(criteria, countCriteria);
	}

	public List<Object> retrieveObjectList() {
		// The rows of adminuserid 100 and more, ordered by adminuserid.
		return hSession.createQuery("select bean from AcxUserprofile bean where bean.adminuserid >= 100 order by bean.adminuserid").list();
	}

	protected void saveImport(List<Object> objList, String importType) {
		// Every imported object is persisted as it comes, whatever importType is.
		for (Object bean : objList) {
			hSession.persist(bean);
		}
	}
}
