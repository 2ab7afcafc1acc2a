package com.valbelix.core.action.base;

import com.activeidea.utils.DateTools;
import com.activeidea.utils.FileTools;
import com.activeidea.utils.NewMultipartWrapper;
import com.activeidea.utils.StringTools;
import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.exception.WaStopException;
import com.valbelix.core.hibernate.HibernateUtil;
import com.valbelix.core.mls.MLSS;
import com.valbelix.core.tools.Format;
import com.valbelix.core.tools.Util;
import com.valbelix.core.tools.WaConfigContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Administration pages.<br>
 * Handle the mapping (with text inputs) of a bean with list/search/save/duplicate/delete or delete items, import and export.
 * The 'XxxxxxEx' methods are hooks to run extra operations for the bean (types, collections, ...).
 */
public class WaAdminPageActions<T> extends WaPageActions {
	protected Class<T> beanClass = null; // class type of the bean we use
	protected T bean = null; // instance of the bean manipulated (loaded by the 'loadBean' method)
	protected String idName = null; // name of the property used as primary key of the bean
	protected int pageSize; // limit for list display of bean
	protected String[] leftJoin = null; // left join on columns to be retrieved on each query
	protected String whereClause = null; // filter on bean
	protected String[] orderBy = null; // order by on page
	protected String searchWhereClause = null; // filter on bean from user search
	protected String actionListName = ""; // name of the main action (to include jsp), for refresh or delete items
	protected int orderDir = 0; // 1 = ascending, otherwise descending
	protected List<String> exportColumnsExcluded = new Vector();
	protected List<String> exportColumnsAdded = new Vector();
	protected Boolean importInsert = true;
	protected Boolean importUpdate = true;
	protected Boolean importAppend = true;
	protected Boolean importDelete = true;

	/**
	 * Values for the type argument of addCriteria and loadCriterion.
	 */
	protected static final int CRITERIA_TYPE_INTEGER = 1;
	protected static final int CRITERIA_TYPE_STRING = 2;
	protected static final int CRITERIA_TYPE_BYTE = 3;
	protected static final int CRITERIA_TYPE_BOOLEAN = 4;
	protected static final int CRITERIA_TYPE_COLLECTION = 5;

	/**
	 * Initialise the request and the response.
	 * 
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws Exception on initialisation error
	 * @throws WaActionException on initialisation error
	 */
	public WaAdminPageActions(HttpServletRequest request, HttpServletResponse response) throws Exception, WaActionException {
		super(request, response);
		// Goes through setPageSize so the "pageSize" request attribute stays equal to the field.
		setPageSize(50);
	}

	/**
	 * Reload the configuration (applicative properties) into the WaConfigContext object.
	 * 
	 * @return "Success"
	 * @throws Exception on reload
	 */
	public String executeReloadConfig() throws Exception, WaStopException {
		WaConfigContext.getInstance().reloadAll();
		setAttr("message", "Config reloaded");
		setAction("displayMessage");
		return AR_SUCCESS;
	}

	/**
	 * Reload the Multi Language Service Singleton from the database.
	 * 
	 * @return "Success"
	 * @throws Exception on reload
	 */
	public String executeReloadMLSS() throws Exception, WaStopException {
		MLSS.getInstance().dbLoad();
		setAttr("message", "MLSS reloaded");
		setAction("displayMessage");
		return AR_SUCCESS;
	}

	/**
	 * Admin main screen.
	 * 
	 * @return "No template"
	 * @throws Exception on object creation
	 */
	public String executeHome() throws Exception, WaStopException {
		return AR_NOTEMPLATE;
	}

	/**
	 * List display, ordering, paging and if there is no search plugged will display the search block.
	 * 
	 * @return "Success"
	 * @throws Exception on object creation
	 */
	public String executeDisplayListHTrans() throws Exception, WaStopException {
		// get the current page
		int page = Format.parseInt(waParam.get("page"), 1);
		// A "list" attribute already set as a Set (by a search run earlier in the request) is
		// paged in memory; otherwise the page and the total are read with two queries.
		Set arraySearch = (Set) getAttr("list");
		int size = 0;
		if (arraySearch == null) {
			// Pages start at 1: with pageSize 50, page 3 reads rows 100 to 149.
			List list = getListQuery(false).setFirstResult(pageSize * (page - 1)).setMaxResults(pageSize).list();
			if (list.size() > 0) {
				setAttr("list", list);
			}
			size = ((Long) getListQuery(true).uniqueResult()).intValue();
			setAttr("displaySearch", true);
		} else {
			size = arraySearch.size();
			if (size > 0) {
				Object[] beans = arraySearch.toArray();
				List pageF = new Vector();
				// Same slice in memory, cut at the end of the set: 120 results, page 3 gives
				// indices 100 to 119. The order is the Set's iteration order.
				for (int i = pageSize * (page - 1); (i < pageSize * page && i < beans.length); i++) {
					pageF.add(beans[i]);
				}
				setAttr("list", pageF);
			}
			setAttr("displaySearch", false);
		}
		setAttr("listSize", size);
		return AR_SUCCESS;
	}

	/**
	 * Display the bean to edit (linked with the editItem template).
	 * 
	 * @return "Success"
	 * @throws Exception on error while loading bean
	 */
	public String executeEditItemHTrans() throws Exception, WaStopException {
		// orderBy is cleared because getQuery appends it to the single-item load query as well.
		orderBy = null;
		setBeanToAttr();
		return AR_SUCCESS;
	}

	/**
	 * Forward to the edition form (editItem action).
	 * 
	 * @return null
	 * @throws Exception on forward
	 */
	public String executeNewItemHTrans() throws Exception, WaStopException {
		forward(site, module, "editItem");
		return null;
	}

	/**
	 * Save (update) the bean in the database.
	 * 
	 * @return null
	 * @throws Exception on error while saving general item
	 */
	public String executeSaveItemHTrans() throws Exception, WaStopException {
		orderBy = null;
		// With no id a new instance is created, so the same action inserts and updates. Hooks run
		// before persist so they can fill the bean first.
		loadBean(true);

		formToBean(); // get the values in form into the bean
		saveItemEx(); // call for specific operations (like save collection)

		hSession.persist(bean);

		// redirect to the list to avoid refresh issues
		redirect(site + "/" + module + "/" + actionListName + "/reloadSearch/1");
		return null;
	}

	/**
	 * Use for type saving before the bean is saved (TranslatableString, ...).
	 * 
	 * @throws Exception on error while saving
	 */
	protected void saveItemEx() throws Exception, WaStopException {
	}

	/**
	 * Display item.
	 * 
	 * @return "Success", or "Error" if no item found
	 * @throws Exception on error while loading bean
	 */
	public String executeDisplayItemHTrans() throws Exception, WaStopException {
		orderBy = null;
		return (setBeanToAttr()) ? AR_SUCCESS : AR_ERROR;
	}

	/**
	 * Delete the bean in the database.
	 * This is redirected to the list cause the item doesn't exist anymore.
	 * 
	 * @return "Error"
	 * @throws Exception on error while deleting bean
	 */
	public String executeDeleteItemHTrans() throws Exception, WaStopException {
		// TODO CHECK USE LAZY-FALSE IN HIBERNATE if NEEDED ON LOADING??
		boolean success = loadBean(false);
		// Returns Error in both cases; after a delete the redirect to the list has already been
		// issued.
		if (success) {
			deleteEx();
			hSession.delete(bean);
			redirect(site + "/" + module + "/displayList");
		}
		return AR_ERROR;
	}

	/**
	 * Delete the items in the database.
	 * This is redirected to the list cause the items do not exist anymore.
	 * 
	 * @return null
	 * @throws Exception on error while deleting bean
	 */
	public String executeDeleteItemsHTrans() throws Exception, WaStopException {
		// get the items to delete in parameters
		String itemIdsString = waParam.get("items");
		// Ids are comma separated; an empty id does not load anything and is skipped.
		String[] itemIds = itemIdsString.split(",");
		for (int i = 0; i < itemIds.length; i++) {
			boolean success = loadBean(itemIds[i], false);
			if (success) {
				deleteEx();
				hSession.delete(bean);
			}
		}

		// redirect to the list to avoid refresh issues
		redirect(site + "/" + module + "/" + actionListName + "/reloadSearch/1");
		return null;
	}

	/**
	 * Use for type deleting for the bean (TranslatableString, ...).
	 * 
	 * @throws Exception on error while deleting
	 */
	protected void deleteEx() throws Exception, WaStopException {
	}

	/**
	 * Load the bean, let duplicateEx prepare the copy and show it in the edition form.
	 * 
	 * @return "Success"
	 * @throws Exception on error while loading bean
	 */
	public String executeDuplicateHTrans() throws Exception, WaStopException {
		orderBy = null;
		loadBean(true);
		// loadBean(true) gives a fresh instance when no id is sent; duplicateEx must clear the id,
		// or saving the copy updates the original.
		duplicateEx();
		setAttr("bean", bean);
		setAction("editItem");
		return AR_SUCCESS;
	}

	/**
	 * Use for type duplicate the bean (TranslatableString, ...).<br>
	 * Need to set the bean property to empty, and empty the id value.
	 * 
	 * @throws Exception on error while duplicating
	 */
	protected void duplicateEx() throws Exception, WaStopException {
	}

	/**
	 * Loading of bean to database method (id param).
	 * 
	 * @param create boolean to specify if we want to create a new bean if none found
	 * @return boolean true if loading was ok
	 * @throws Exception on loading bean
	 */
	protected boolean loadBean(boolean create) throws Exception {
		// get ID we want to load
		String id = waParam.get("id");
		return loadBean(id, create);
	}

	/**
	 * Loading of bean to database method (id param).<br>
	 * Return true if loaded otherwise an empty instance.
	 * 
	 * @param id primary key value of bean
	 * @param create boolean to specify if we want to create a new bean if none found
	 * @return boolean true if loading was ok
	 * @throws Exception on loading bean
	 */
	protected boolean loadBean(String id, boolean create) throws Exception {
		if ((id != null && id.length() > 0) || create) {
			if (id != null && id.length() > 0) {
				// With an id, bean is replaced by the first match or null. Without one, bean keeps
				// its current value and is only created when still null.
				List list = getLoadQuery(id).list();
				// only one returned (hopefully)
				bean = (list != null && list.size() > 0) ? ((T) list.get(0)) : null;
			}
			// The result tells whether a bean was found before any creation: with create set it
			// can be false while bean holds a new instance.
			boolean res = (bean != null);
			if (bean == null && create) {
				bean = beanClass.newInstance();
			}
			return res;
		} else {
			return false;
		}
	}

	/**
	 * Load a bean, and set it as request attributes.
	 * 
	 * @return true if everything OK
	 * @throws Exception on error while loading bean
	 */
	protected boolean setBeanToAttr() throws Exception, WaStopException {
		boolean success = loadBean(false);
		if (bean != null) {
			setAttr("bean", bean);
		}
		return success;
	}

	/**
	 * Change parameters named after bean properties into this one.
	 * Inherited from WaPageActions
	 * 
	 * @throws InvocationTargetException if method call fails
	 * @throws IllegalAccessException if can't access to property
	 */
	protected void formToBean() throws InvocationTargetException, IllegalAccessException {
		formToBean(bean, null);
	}

	/**
	 * Set the page size.
	 * 
	 * @param pageSize int value
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
		setAttr("pageSize", pageSize);
	}

	/**
	 * LOAD QUERY ACTIONS (get list / search / load item)
	 */
	protected Query getLoadQuery(String id) {
		return getQuery(true, false, id);
	}

	protected Query getListQuery(boolean count) {
		return getQuery(false, count, null);
	}

	/**
	 * Builds one HQL query for three uses: loading one bean by id (loadType), counting the list
	 * (count) or fetching the list page. The entity alias is always "bean", so whereClause,
	 * searchWhereClause, leftJoin and orderBy must refer to it.
	 */
	protected Query getQuery(boolean loadType, boolean count, String id) {
		// begin the query declaration
		String queryStr = "select " + ((count) ? "count(bean)" : "bean") + " from " + beanClass.getName() + " bean";
		// Fetch joins and the order by are left out of the count query: a count needs neither, and
		// Hibernate rejects a fetch join when the owning entity is not selected.
		if (leftJoin != null && (!count)) {
			for (int i = 0; i < leftJoin.length; i++) {
				queryStr += " left join fetch " + leftJoin[i];
			}
		}

		// add the filters (where client, where in admin)
		if (loadType) {
			// quotes are doubled so the id stays inside the HQL string literal
			queryStr += " where bean." + idName + "='" + (id == null ? null : id.replace("'", "''")) + "'";
		} else if (whereClause != null) {
			queryStr += " where " + whereClause;
		}

		// retrieve search clauses
		String searchTerm = waParam.get("search");
		// searchWhereClause is appended whenever a "search" parameter is present, also on an id
		// load, where it is joined with "and" after the id filter. It must contain the named
		// parameter :searchTerm, which is bound below in every such case.
		if (searchTerm != null && searchWhereClause != null) {
			if (whereClause == null && !loadType) {
				queryStr += " where ";
			} else {
				queryStr += " and ";
			}
			queryStr += "(" + searchWhereClause + ")";
		}

		// retrieve order clause
		if (this.orderBy != null && (!count)) {
			queryStr += " order by ";
			String sep = "";
			for (String item : orderBy) {
				queryStr += sep + item;
				sep = ",";
			}
		}

		// Only the search term is bound as a parameter; the id and orderBy are written into the
		// query text, so orderBy entries must be plain property paths (see the [\w.]+ check in
		// initDisplayListAndloadSearchParam).
		Query query = hSession.createQuery(queryStr);
		if (searchTerm != null && searchWhereClause != null) {
			query.setString("searchTerm", searchTerm);
		}

		return query;
	}

	/**
	 * Generic list display, paging and orderBy method using criteria.
	 * 
	 * @param criteria criteria returning the entities
	 * @param countCriteria criteria used to count the entities
	 * @return "Success"
	 */
	protected String doCriteriaSearchHTrans(Criteria criteria, Criteria countCriteria) {
		// get the current page
		int page = Format.parseInt(waParam.get("page"), 1);
		// get the current order
		orderDir = Format.parseInt(waParam.get("orderDir"), orderDir);
		// resultList to be filled
		List list;
		List countList;

		// construct the basic selection
		int size = 0;

		//retrieve orderBy
		if (orderBy != null && orderBy.length > 0) {
			for (int i = 0; i < orderBy.length; i++) {
				String oB = StringTools.replace("_", ".", orderBy[i]);
				if (oB != null) {
					// orderDir 1 sorts ascending. The attribute is set to the opposite value so
					// the next click on a column reverses the order.
					if (orderDir == 1) {
						criteria.addOrder(Order.asc(oB));
						setAttr("orderDir", "0");
					} else {
						criteria.addOrder(Order.desc(oB));
						setAttr("orderDir", "1");
					}
				}
			}
		}

		// retrieve number of pages
		countCriteria.setProjection(Projections.alias(Projections.rowCount(), "rowCount"));
		// The count runs on its own Criteria so that the paging set on criteria below does not cap
		// the total. The row count is read as an Integer.
		countList = countCriteria.list();
		if (countList != null && countList.size() > 0) {
			size = (Integer) countList.get(0);
		}

		//retrieve pageSpecific entities
		criteria.setFirstResult(pageSize * (page - 1)).setMaxResults(pageSize);
		// execute it
		list = criteria.list();
		// The listed entities are marked read-only in the session so the list display does not
		// write them back.
		HibernateUtil.setReadOnlyList(hSession, list);

		// do attributes setting
		if (list.size() > 0) {
			setAttr("list", list);
		}
		setAttr("displaySearch", true);
		setAttr("listSize", size);
		return AR_SUCCESS;
	}

	protected void initDisplayListAndloadSearchParam() {
		//retrieve orderBy (if exists), only a property name as it is written into the query
		String orderReq = waParam.get("orderBy");
		// Only letters, digits, underscore and dot are accepted, because the value ends up as text
		// in the HQL order by.
		if (orderReq != null && orderReq.matches("[\\w.]+")) {
			orderBy = new String[] { orderReq };
		}

		String submit = waParam.get("s_submit");
		// SAVE THE SEARCH PARAMS in sessions
		if (submit != null && submit.length() > 0) {
			// A submitted search is kept in session so it can be replayed by reloadSearch.
			setAttr("searchParam", waParam, WaBaseActions.Scope.SESSION);
			setAttr("searchParams", waParams, WaBaseActions.Scope.SESSION);
		} else {
			// RELOADING FROM SESSIONS IF BEFORE A SEARCH HAS BEEN DONE
			String reloadSearch = waParam.get("reloadSearch");
			// With no new submit, "reloadSearch" restores the search saved in session but keeps
			// this request's orderBy, orderDir and page. This is what lets the redirects after
			// save/delete (".../reloadSearch/1") and paging stay on the same search.
			if (reloadSearch != null && reloadSearch.length() > 0) {
				Map<String, String> waParam2 = (Map<String, String>) getAttr("searchParam");
				if (waParam2 != null) {
					String submit2 = waParam2.get("s_submit");
					if (submit2 != null && submit2.length() > 0) {
						String oBy = waParam.get("orderBy");
						String oDir = waParam.get("orderDir");
						String pg = waParam.get("page");
						waParam = waParam2;
						waParams = (Map<String, String[]>) getAttr("searchParams");
						setAttr("waParams", waParams);
						if (oBy != null && oBy.length() > 0) {
							waParam.put("orderBy", oBy);
						}
						if (oDir != null && oDir.length() > 0) {
							waParam.put("orderDir", oDir);
						}
						if (pg != null && pg.length() > 0) {
							waParam.put("page", pg);
						}
						setAttr("waParam", waParam);
						// TODO SETTING ORDERBY ? DIRECTION ?
						oBy = waParam.get("orderBy");
						if (oBy != null && oBy.matches("[\\w.]+")) {
							orderBy = new String[] { oBy };
						}
					}
				}
			} else {
				// Neither a submit nor a reload: the saved search is dropped.
				removeAttr("searchParam");
				removeAttr("searchParams");
			}
		}
	}

	/**
	 * Generic method to add a criteria on a search (example: s_bnkState + Expression.eq("bnkState", "CSER")), no default value written to query if empty.
	 * Will keep the parameter in (s_) in JSP page, and name in class field (searchParam array), so use underscore to map entities IE "s_bnkState_id",
	 * value could be integer, string or byte.
	 * 
	 * @param criteria criteria to modify
	 * @param criteria2 countCriteria to modify
	 * @param name name of the parameter (JSP) and class field (Java)
	 * @param type type of the property (one of the constants)
	 */
	protected void addCriteria(Criteria criteria, Criteria criteria2, String name, int type) {
		// The same criterion goes into both the list and the count criteria, so the total always
		// matches the filtered list.
		Criterion criterion = loadCriterion(name, type);
		if (criterion != null) {
			criteria.add(criterion);
			criteria2.add(criterion);
		}
	}

	/**
	 * Generic method to add a criteria on a search (example: s_bnkState + Expression.eq("bnkState", "CSER")), no default value written to query if empty.
	 * Will keep the parameter in (s_) in JSP page, and name in class field (searchParam array), so use underscore to map entities IE "s_bnkState_id",
	 * value could be integer, string or byte.
	 * 
	 * @param criteria criteria to modify
	 * @param name name of the parameter (JSP) and class field (Java)
	 * @param type type of the property (one of the constants)
	 */
	protected void addCriteria(Criteria criteria, String name, int type) {
		Criterion criterion = loadCriterion(name, type);
		if (criterion != null) {
			criteria.add(criterion);
		}
	}

	/**
	 * Reads the single value of "s_" + name and turns underscores into dots: "s_bnkState_id"
	 * filters on bnkState.id. An empty or missing value, or an unknown type, gives null and adds
	 * no filter.
	 */
	protected Criterion loadCriterion(String name, int type) {
		Criterion criterion = null;
		String value = waParam.get("s_" + name);
		String[] values = waParams.get("s_" + name);
		if (value != null && value.length() > 0) {
			name = StringTools.replace("_", ".", name);
			switch (type) {
				case CRITERIA_TYPE_INTEGER:
					// A non-numeric value filters on 0.
					criterion = Expression.eq(name, StringTools.toInt(value, 0));
					break;
				case CRITERIA_TYPE_STRING:
					// Case-insensitive "contains" match.
					criterion = Expression.ilike(name, "%" + value.toLowerCase() + "%");
					break;
				case CRITERIA_TYPE_BYTE:
					Byte valueByte = null;
					try {
						valueByte = Byte.valueOf(value);
					} catch (Exception e) {
						valueByte = new Byte("0");
					}
					criterion = Expression.eq(name, valueByte);
					break;
				case CRITERIA_TYPE_BOOLEAN:
					if ("0".equals(value)) value = "false";
					else if ("1".equals(value)) value = "true";
					// "0"/"1" are accepted as false/true; any other value than "true" filters on
					// false.
					criterion = Expression.eq(name, value.equals("true"));
					break;
				case CRITERIA_TYPE_COLLECTION:
					// Uses every value sent under the parameter name, but only once the first one
					// is not empty.
					criterion = Expression.in(name, values);
					break;
				default:
					break;
			}
		}
		return criterion;
	}

	/**
	 * Add a date range criteria on a search (s_[name]Start and s_[name]End parameters), no value written to query if empty.
	 * The values are parsed as dd/MM/yyyy dates.
	 * 
	 * @param criteria criteria to modify
	 * @param criteria2 countCriteria to modify
	 * @param name name of the parameter (JSP) and class field (Java)
	 */
	protected void addCriteriaDate(Criteria criteria, Criteria criteria2, String name) {
		// "-" is turned into "/" so that 25-12-2010 and 25/12/2010 are both read as dd/MM/yyyy.
		// Start is inclusive (ge), end is inclusive (le).
		String value = waParam.get("s_" + name + "Start");
		if (value != null && value.length() > 0) {
			value = StringTools.replace("-", "/", value);
			Criterion criterion = Expression.ge(StringTools.replace("_", ".", name), DateTools.parseDate(value, "dd/MM/yyyy"));
			criteria.add(criterion);
			criteria2.add(criterion);
		}
		value = waParam.get("s_" + name + "End");
		if (value != null && value.length() > 0) {
			value = StringTools.replace("-", "/", value);
			Criterion criterion = Expression.le(StringTools.replace("_", ".", name), DateTools.parseDate(value, "dd/MM/yyyy"));
			criteria.add(criterion);
			criteria2.add(criterion);
		}
	}

	/**
	 * Add a date range criteria on a search (s_[name]Start and s_[name]End parameters), no value written to query if empty.
	 * The values are parsed as dd/MM/yyyy dates.
	 * 
	 * @param criteria criteria to modify
	 * @param name name of the parameter (JSP) and class field (Java)
	 */
	protected void addCriteriaDate(Criteria criteria, String name) {
		String value = waParam.get("s_" + name + "Start");
		if (value != null && value.length() > 0) {
			value = StringTools.replace("-", "/", value);
			Criterion criterion = Expression.ge(StringTools.replace("_", ".", name), DateTools.parseDate(value, "dd/MM/yyyy"));
			criteria.add(criterion);
		}
		value = waParam.get("s_" + name + "End");
		if (value != null && value.length() > 0) {
			value = StringTools.replace("-", "/", value);
			Criterion criterion = Expression.le(StringTools.replace("_", ".", name), DateTools.parseDate(value, "dd/MM/yyyy"));
			criteria.add(criterion);
		}
	}

	/**
	 * Add an IN on a query. Can be done on id elements in a collection by instance.
	 * 
	 * @param criteria
	 * @param countCriteria
	 * @param name path of property
	 * @param values collection to compare
	 */
	protected void addCriteriaIn(Criteria criteria, Criteria countCriteria, String name, Collection values) {
		criteria.add(Restrictions.in(name, values));
		countCriteria.add(Restrictions.in(name, values));
	}

	/**
	 * Add an IN on a query. Can be done on id elements in a collection by instance.
	 * 
	 * @param criteria
	 * @param name path of property
	 * @param values collection to compare
	 */
	protected void addCriteriaIn(Criteria criteria, String name, Collection values) {
		criteria.add(Restrictions.in(name, values));
	}

	/**
	 * Display the bean field list. <br>
	 * 
	 * @return null (forwarded to the importExport module)
	 * @throws Exception on object load to export
	 */
	public String executeExportList() throws Exception, WaStopException {
		List<String> list = getBeanFields(beanClass);
		setAttr("fieldList", list);
		forward(site, "importExport", action);
		return null;
	}

	/**
	 * Export into an Excel/CSv/Other file.
	 * 
	 * @return null
	 * @throws Exception on export
	 */
	public String executeDoExportHTrans() throws Exception, WaStopException {
		String extension = waParam.get("f_exportType");
		String extension2 = waParam.get("f_exportOtherType");
		String dir = config.getProperty("admin.file.export.directory");
		String webDir = config.getProperty("admin.file.export");
		String className = StringTools.nullFree(beanClass.getName());
		// Keeps the simple class name: a bean class a.b.Customer exported as csv gives
		// "Customer_<timestamp>.csv".
		className = className.substring(className.lastIndexOf(".") + 1);
		String fileName = className + "_" + getFormatDateStr("yyyyMMddhhmmss") + "." + ("other".equals(extension) ? "txt" : extension);

		String[] chkField = waParams.get("f_chkField");

		// get all the informations
		List<Object> objList = retrieveObjectList();

		// The selected columns are put back in case retrieveObjectList changed waParams. Files in
		// dir older than 2592000000 ms (30 days) are then deleted before the new file is written.
		waParams.put("f_chkField", chkField);

		// DELETE THE EXPIRED FILES
		FileTools.cleanAllFiles(dir, logger, 2592000000L);

		// CREATE THE EXPORT FILE
		// Excel
		if ("xls".equals(extension)) {
			exportToExcel(dir + fileName, objList);
		}
		// Text (tabulation for separator)
		else if ("txt".equals(extension)) {
			exportToFormatText(dir + fileName, objList);
		}
		// CSV (semi-colon for separator)
		else if ("csv".equals(extension)) {
			exportToFormatText(dir + fileName, objList, ";");
		}
		// Other
		else if ("other".equals(extension) && (extension2 != null) && (!"#".equals(extension2))) {
			exportToFormatText(dir + fileName, objList, extension2);
		}
		// Other with NO separator...
		else if ("other".equals(extension)) {
			exportToFormatText(dir + fileName, objList, ";");
		}

		// REDIRECT TO RETRIEVE THE FILE
		redirectURL(webDir + fileName);

		// "other" with no separator or "#" falls back to ";". An unknown type writes no file, but
		// the redirect still happens.
		return null;
	}

	/**
	 * Export the objects in a text file, TAB separated.
	 * 
	 * @param fileName name of the file to create
	 * @throws Exception if IO error or method call problem
	 */
	protected void exportToFormatText(String fileName, List<Object> objList) throws Exception {
		exportToFormatText(fileName, objList, "\t");
	}

	/**
	 * Export the objects in a text file, by using a separator.
	 * 
	 * @param fileName name of the file to create
	 * @param sep separator to use
	 * @throws Exception if IO error or method call problem
	 */
	protected void exportToFormatText(String fileName, List<Object> objList, String sep) throws Exception {
		// Columns listed in exportColumnsAdded are not read from the bean; exportToFormatTextEx
		// writes them, with obj null for the header line.
		String[] chkField = waParams.get("f_chkField");
		String contents = "";
		// prepare line content with columns if defined
		for (int x = 0; x < chkField.length; x++) {
			String fieldName = chkField[x];
			if (exportColumnsAdded.indexOf(fieldName) == -1) {
				contents += fieldName + sep;
			}
		}
		contents += exportToFormatTextEx(null, sep);
		contents += "\n";
		FileTools.appendStringInFile(contents, fileName);

		contents = "";
		// Write in text fields 
		for (int i = 0; (i < objList.size()); i++) {
			Object obj = objList.get(i);
			// prepare line content
			for (int j = 0; (j < chkField.length); j++) {
				String fName = chkField[j].toString();
				if (exportColumnsAdded.indexOf(fName) == -1) {
					String cellValue = getBeanValue(obj, fName);
					contents += cellValue + sep;
				}
			}
			contents += exportToFormatTextEx(obj, sep);
			contents += "\n";
			// The buffer is written out at rows 0, 100, 200 and so on; the last append writes what
			// is left. The file is appended to, so it must not exist yet (hence the timestamped
			// name).
			if (i % 100 == 0) {
				// write the line
				FileTools.appendStringInFile(contents, fileName);
				contents = "";
			}
		}
		FileTools.appendStringInFile(contents, fileName);
	}

	/**
	 * Use to add extra fields when in text/CSV format.
	 * 
	 * @param obj an object
	 * @param sep separator to use
	 * @return String
	 */
	protected String exportToFormatTextEx(Object obj, String sep) {
		return "";
	}

	/**
	 * Use to add extra fields when in Excel format.
	 * 
	 * @param obj an object
	 * @param row HSSF Row object that can be filled or not
	 * @param index index of the first free column
	 */
	protected void exportToFormatExcelEx(Object obj, HSSFRow row, int index) {}

	/**
	 * Export the objects in an Excel file.
	 * 
	 * @param fileName name of the file to create
	 * @param objList a list of objects to export
	 * @throws Exception if IO error or method call problem
	 */
	protected void exportToExcel(String fileName, List<Object> objList) throws Exception {
		String[] chkField = waParams.get("f_chkField");
		String cellValue;
		int i;
		int j = 0;
		HSSFWorkbook hwb = new HSSFWorkbook();
		HSSFSheet sheet = hwb.createSheet("new sheet");
		// Create a row and put title of the fields to export
		HSSFRow rowhead = sheet.createRow(0);
		// Data rows start at 1, under the header row.
		int index = 1;
		int numFields = 0;
		for (i = 0; (i < chkField.length); i++) {
			String fieldName = chkField[i];
			if (exportColumnsAdded.indexOf(fieldName) == -1) {
				// Cells are placed at their index in f_chkField, so a skipped added column leaves
				// an empty cell. numFields is the last column that was written.
				rowhead.createCell(i).setCellValue(new HSSFRichTextString(fieldName));
				// don't get the last index here, it contains new columns generated in exportToFormatExcelEx 
				numFields = i;
			}
		}
		// Extra columns start after the last bean column: with fields [name, email, extra] and
		// extra added, they start at column 2.
		exportToFormatExcelEx(null, rowhead, numFields + 1);
		// Write in Excel fields 
		for (i = 0; (i < objList.size()); i++) {
			Object obj = objList.get(i);
			HSSFRow row = sheet.createRow(index);
			// prepare line content
			for (j = 0; (j < chkField.length); j++) {
				String fName = chkField[j].toString();
				if (exportColumnsAdded.indexOf(fName) == -1) {
					cellValue = getBeanValue(obj, fName);
					row.createCell(j).setCellValue(new HSSFRichTextString(cellValue));
				}
			}
			exportToFormatExcelEx(obj, row, numFields + 1);
			index++;
		}
		// Write the output to a file
		FileOutputStream fileOut = new FileOutputStream(fileName);
		hwb.write(fileOut);
		fileOut.close();
	}

	/**
	 * Display the import options. <br>
	 * 
	 * @return null (forwarded to the importExport module)
	 * @throws Exception on forward
	 */
	public String executeImportList() throws Exception, WaStopException {
		setAttr("importAppend", importAppend);
		setAttr("importDelete", importDelete);
		setAttr("importInsert", importInsert);
		setAttr("importUpdate", importUpdate);
		forward(site, "importExport", action);
		return null;
	}

	public String executeDoImportHTrans() throws Exception, WaStopException {
		String importType = waParam.get("f_importType");
		String fileName = "";
		List<String> recList = new ArrayList<String>();
		File file = ((NewMultipartWrapper) req).getFile("file");
		String ext = waParam.get("f_exportOtherType");
		// The "other" separator only applies to .txt files; it defaults to tab. .csv always uses
		// ";".
		if (ext == null || ext.length() <= 0) ext = "\t";
		if (file != null) {
			fileName = file.getAbsolutePath();
			if (fileName.endsWith(".txt")) {
				recList = doTextImport(fileName, ext);
			} else if (fileName.endsWith(".csv")) {
				recList = doTextImport(fileName, ";");
			} else if (fileName.endsWith(".xls")) {
				recList = doExcelImport(fileName);
			}
			// A file of any other extension reads no rows, so no bean is built.
			List<Object> objList = buildBeanObjects(recList);
			// "delete" goes to deleteImport; any other import type is passed to saveImport
			// unchanged.
			if (importType.equals("delete")) {
				deleteImport(objList, "");
			} else {
				saveImport(objList, importType);
			}
		}
		redirect(site + "/" + module + "/" + actionListName);
		return null;
	}

	protected void deleteImport(List<Object> objList, String delMethod) throws Exception {
	}

	protected void saveImport(List<Object> objList, String importType) throws Exception {
	}

	public List<Object> retrieveObjectList() throws Exception {
		return new Vector();
	}

	/**
	 * An import that parse an Excel file having the following structure<br>
	 * row1 : header of data<br>
	 * rows ... : data<br>
	 * Example:<br>
	 * jan | feb | mar |<br>
	 * 1.0 | 1.0 | 1.0 |<br>
	 * 
	 * @param fileName name (absolute) of the file to open
	 * @return List<String> list of rows and values in rows (separated by ~)
	 * @throws Exception if IO error or method call problem
	 */
	public List<String> doExcelImport(String fileName) throws Exception {
		List<String> fieldValues = new ArrayList<String>();
		// Get file to process
		POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(fileName));
		HSSFWorkbook wb = new HSSFWorkbook(fs);
		// Get first sheet and first row to get list of fields
		HSSFSheet sheet = wb.getSheetAt(0);
		String values = "";
		int rows;// No of rows
		rows = sheet.getLastRowNum() + 1; // blank rows included, as rows are read by index
		int cols = 0; // No of columns in the sheet
		// The column count is the widest row in the sheet (at least 10 row indexes are looked at),
		// so that short rows are padded to the same number of fields.
		int tmp = 0;
		// This trick ensures that we get the data properly even if it doesn't start from first few rows
		for (int i = 0; (i < 10 || i < rows); i++) {
			HSSFRow row = sheet.getRow(i);
			if (row != null) {
				tmp = sheet.getRow(i).getPhysicalNumberOfCells();
				if (tmp > cols) cols = tmp;
			}
		}
		// process each row
		for (int r = 0; r < rows; r++) {
			// Missing rows are skipped and give no record; missing or non-text, non-numeric cells
			// give an empty field.
			HSSFRow row = sheet.getRow(r);
			if (row != null) {
				for (int c = 0; c < cols; c++) {
					HSSFCell cell = row.getCell(c);
					// process STRING cell
					if (cell != null && (cell.getCellType() == HSSFCell.CELL_TYPE_STRING)) {
						values += cell.getRichStringCellValue() + "~";
					}
					// process NUMERIC cell
					else if (cell != null && (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC)) {
						// Numeric cells are written as double text: 12 becomes "12.0".
						values += cell.getNumericCellValue() + "~";
					}
					// an empty cell keeps its place
					else {
						values += "~";
					}
				}
				fieldValues.add(values);
				values = "";
			}
		}
		return fieldValues;
	}

	/**
	 * Build the import from a text file.<br>
	 * TAB separated.
	 * 
	 * @param fileName name (absolute) of the file to open
	 * @return List<String> list of rows and values in rows (separated by ~)
	 * @throws Exception if IO error or method call problem
	 */
	public List<String> doTextImport(String fileName) throws Exception {
		return doTextImport(fileName, "\t");
	}

	/**
	 * Build the import from a text file.<br>
	 * separator used become this one.
	 * 
	 * @param fileName name (absolute) of the file to open
	 * @param sep separator
	 * @return List<String> list of rows and values in rows (separated by ~)
	 * @throws Exception if IO error or method call problem
	 */
	public List<String> doTextImport(String fileName, String sep) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(fileName));
		String line = in.readLine();
		List<String> fieldValues = new ArrayList<String>();
		String values = "";
		while (line != null) {
			// empty fields keep their place
			for (String token : StringTools.splitStr(line, sep)) {
				// Each line becomes "a~b~c~", the same shape as doExcelImport. A value containing
				// "~" would be split into two fields by setBean.
				values += token + "~";
			}
			fieldValues.add(values);
			line = in.readLine();
			values = "";
		}
		in.close();

		return fieldValues;

	}

	/**
	 * Take a list of lines built by a file import method, and taking into account the first as lines with fields names, create a list
	 * of beans populated with all fields filled (by a [firstname]~[lastname]~...).
	 * 
	 * @param recList
	 * @return List<Object>
	 * @throws Exception
	 */
	protected List<Object> buildBeanObjects(List<String> recList) throws Exception {
		List<Object> objList = new ArrayList();
		// nothing read (empty or unknown file): nothing to build
		if (recList.isEmpty()) {
			return objList;
		}
		// The first record gives the property names. Every following record becomes a new bean
		// made with the no-argument constructor.
		String fieldNames = recList.get(0);
		String[] fields = StringTools.splitStr(fieldNames, "~");

		for (int x = 1; (x < recList.size()); x++) {
			String record = recList.get(x);
			Object obj = beanClass.newInstance();
			setBean(obj, record, fields);
			objList.add(obj);
		}
		return objList;
	}

	/**
	 * Set the value of properties of an object, by splitting the record on the separator and use the list of properties names to find the value to attach to it.
	 * 
	 * @param bean object to fill
	 * @param record
	 * @param fields list of fields to fill (name of the properties)
	 * @throws Exception if InvocationTargetException
	 */
	public void setBean(Object bean, String record, String[] fields) throws Exception {
		String[] val = StringTools.splitStr(record, "~");
		int z = 0;

		// A row is only applied when it has exactly as many values as the header. Otherwise the
		// bean keeps its default values, but buildBeanObjects still adds it to the list.
		if (fields.length == val.length) {
			for (int y = 0; y < fields.length; y++) {
				String colName = fields[y];

				// Empty values and "-" (what getBeanValue writes for an empty property) leave the
				// property unset, so an exported file can be imported back.
				if (!(val[z] == null || val[z].equals("-") || val[z].equals(""))) {
					Method method = findMethod(colName, bean.getClass());
					if (method != null) {
						// Takes the first parameter of whichever "setXxx" findMethod returned; a
						// setter with no parameter would fail here.
						Type type = method.getGenericParameterTypes()[0];
						Object[] args = new Object[1];

						String value = val[z];
						// by format order : String, boolean, byte, short, int, long, float, double, Date
						if (type.equals(String.class)) {
							args[0] = value;
						} else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
							// Excel numeric cells arrive as "1.0", so both "1" and "1.0" mean
							// true.
							if ("1".equals(value) || "1.0".equals(value)) {
								value = "true";
							}
							args[0] = Format.parseBoolean(value, false);
						} else if (type.equals(Byte.class) || type.equals(byte.class)) {
							// Integer types are parsed as double first because Excel cells come in
							// as "12.0". Narrowing wraps without error: "300" gives the byte 44.
							args[0] = StringTools.toDouble(value, 0.0);
							args[0] = new Byte(((Double) args[0]).byteValue());
						} else if (type.equals(Short.class) || type.equals(short.class)) {
							args[0] = StringTools.toDouble(value, 0.0);
							args[0] = new Short(((Double) args[0]).shortValue());
						} else if (type.equals(Integer.class) || type.equals(int.class)) {
							args[0] = StringTools.toDouble(value, 0.0);
							args[0] = new Integer(((Double) args[0]).intValue());
						} else if (type.equals(Long.class) || type.equals(long.class)) {
							args[0] = StringTools.toDouble(value, 0.0);
							args[0] = new Long(((Double) args[0]).longValue());
						} else if (type.equals(Float.class) || type.equals(float.class)) {
							args[0] = Format.parseFloat(value, 0.0f);
						} else if (type.equals(Double.class) || type.equals(double.class)) {
							args[0] = Format.parseDouble(value, 0.0);
						} else if (type.equals(Date.class)) {
							// Dates are read as yyyy-MM-dd HH:mm:ss (first 19 chars) or yyyy-MM-dd
							// (first 10 chars). A shorter value, or any parameter type not listed
							// above, leaves args[0] null, so the setter is called with null.
							if (value.length() >= 19) {
								value = value.substring(0, 19);
								args[0] = DateTools.parseDate(value, "yyyy-MM-dd HH:mm:ss");
							} else if (value.length() >= 10) {
								value = value.substring(0, 10);
								args[0] = DateTools.parseDate(value, "yyyy-MM-dd");
							}
						}
						method.invoke(bean, args);
					}
				}
				// Called for every column, including the ones skipped above, so subclasses can
				// handle values the generic conversion leaves out.
				setFieldEx(bean, colName, val[z]);
				z++;
			}
		}
	}

	/**
	 * Use with collection or special fields like date/numeric values (check the date format).
	 * 
	 * @param obj
	 * @param colName
	 * @param value
	 */
	protected void setFieldEx(Object obj, String colName, String value) {
	}

	/**
	 * Find the "setXXXX" method bindable with the specified property.
	 * 
	 * @param name name of the property to find
	 * @param clazz the class to use to find the method
	 * @return the method (Method) to use or null
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Method findMethod(String name, Class clazz) {
		// Matches on name only: the first public "setXxx" returned by getMethods wins. That order
		// is unspecified, so an overloaded setter may resolve to any of its variants.
		name = "set" + Util.upperCaseFirstChar(name);
		Method[] methods = clazz.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			if (name.equals(method.getName())) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Return the value of the property from the bean by finding it with "getXXXX" method.
	 * Used to write CSV / Excel files.
	 * 
	 * @param bean
	 * @param property
	 * @return the value without line breaks, or "-" if empty
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected String getBeanValue(Object bean, String property) throws Exception {
		String methodName = "get" + Util.upperCaseFirstChar(property);
		Method method = null;
		String value = "";
		try {
			method = bean.getClass().getMethod(methodName, new Class[] {});
		} catch (Exception e) {
			method = null;
		}
		// The getter is called twice: once to test for null, once for the text. Line breaks are
		// removed so a value stays on one line of the file. A missing getter, null or empty value
		// gives "-".
		if (method != null && method.invoke(bean, new Object[] {}) != null) {
			value = method.invoke(bean, new Object[] {}).toString().replaceAll("\n", "").replaceAll("\r", "");
		}
		if (value == null || value.length() <= 0) {
			value = "-";
		}
		return value;
	}

	/**
	 * Return the current date formatted (yyyyMMddhhmmss for example).
	 * 
	 * @param formatStr SimpleDateFormat pattern
	 * @return the formatted date
	 * @throws Exception on invocation
	 */
	protected String getFormatDateStr(String formatStr) throws Exception {
		java.text.Format formatter = new SimpleDateFormat(formatStr);
		Date date = new Date();
		String dateStr = formatter.format(date);
		return dateStr;
	}

	/**
	 * Return the list of fields that could be retrieved for the class passed as parameter.
	 * 
	 * @param clazz the class to retrieve
	 * @return List<String>
	 * @throws Exception if IO error or method call problem
	 */
	@SuppressWarnings("unchecked")
	protected List<String> getBeanFields(Class clazz) throws Exception {
		Method[] methods = clazz.getMethods();
		List<String> fieldList = new ArrayList();
		String methodName = "";
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			methodName = method.getName();
			// Field names are the getter names without "get" (getFirstName gives "FirstName").
			// Entries in exportColumnsExcluded must use that same form.
			if (methodName.startsWith("get") && !methodName.equals("getClass") && exportColumnsExcluded.indexOf(methodName.substring(3)) == -1) {
				fieldList.add(methodName.substring(3));
			}
		}
		// Added columns come last and are not read from the bean on export; the Ex hooks write
		// them.
		for (String col : exportColumnsAdded) {
			fieldList.add(col);
		}
		return fieldList;
	}
}
