package com.valbelix.core.mls;

import com.activeidea.utils.StringTools;
import com.valbelix.core.hibernate.HibernateUtil;
import com.valbelix.core.mls.hdata.Mlss;
import com.valbelix.core.tools.WaRequestContext;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Class de gestion du système multi-langues
 */
public class MLSS {

	/**
	 * This is a lazily created singleton that holds every translation in memory, keyed as
	 * lg.-.page.-.id.
	 */
	private static MLSS instance = null;
	private static String DEFAULT_PAGE = "DEFAULT_PAGE";

	private volatile Hashtable tblStr = new Hashtable();

	private static final String sep = ".-.";
	
	private long lastLoadTime = 0;
	/**
	 * The cache is fully reloaded on the next lookup once 240 * 60 * 1000 ms (4 hours) have passed
	 * since the last load.
	 */
	private long reloadDelay = 240 * 60 * 1000; // 4h
	private volatile boolean dbLoading = false;

	public static synchronized MLSS getInstance() throws Exception {
		if (instance == null) {
			instance = new MLSS();
		}
		return instance;
	}

	private MLSS() throws Exception {
		dbLoad();
	}

	public int size() {
		if (tblStr != null)
			return tblStr.size();
		return 0;
	}

	private String sqlSelectAll = "select mlss from Mlss mlss";
	private String sqlSelectOne = "select mlss from Mlss mlss where mlss.lg=:lg and mlss.page=:page and mlss.id=:id";

	/**
	 * Charge les data de la DB
	 */
	public synchronized void dbLoad() throws Exception {
		Logger log = Logger.getLogger(MLSS.class);

		Session hSession = HibernateUtil.getSession();
		// Load new data; a failing query leaves the items and the flag as they were
		List<Mlss> lst = (List<Mlss>) hSession.createQuery(sqlSelectAll).list();
		// Readers in getStr poll this flag while the new items are put in place
		this.dbLoading = true;
		// new cached items, built aside so that readers never see a cleared table
		Hashtable tbl = new Hashtable();
		Iterator it = lst.iterator();
		while (it.hasNext()) {
			Mlss bean = (Mlss) it.next();
			// Each bean is evicted so that the session does not keep every row attached.
			hSession.evict(bean);
			String lg = bean.getLg();
			String page = bean.getPage();
			String id = bean.getId();
			String val = bean.getVal();
			// A null value is cached as "", so the row counts as found and is never re-added.
			tbl.put(lg + sep + page + sep + id, val == null ? "" : val);
			log.debug("Loading '" + lg + sep + page + sep + id + "' in DB: " + val);
		}
		tblStr = tbl;
		lastLoadTime = System.currentTimeMillis();
		this.dbLoading = false;
	}

	/**
	 * Enregistre le data donné dans la DB s'il n'y existe pas encore
	 */
	private void dbStore(String lg, String page, String id, String defVal) throws Exception {
		try {
			Session hSession = HibernateUtil.getSession();
			HibernateUtil.beginTransaction();
			// The row is looked up again in the database, so an existing row is never overwritten
			// by defVal.
			Mlss bean = (Mlss) hSession.createQuery(sqlSelectOne).setString("lg", lg).setString("page", page).setString("id", id).uniqueResult();
			if (bean == null) {
				bean = new Mlss();
				bean.setLg(lg);
				bean.setPage(page);
				bean.setId(id);
				bean.setVal(defVal);
				hSession.persist(bean);
				hSession.flush();
			}
		}
		catch (Exception ex) {
			// Storage failures are only logged. The default value still stays in the in-memory
			// cache.
			System.err.println("MLSS: Cannot update/insert entry '" + lg + "-" + page + "-" + id + "' in DB: " + ex.getMessage());
		}
	}

	/**
	 * Ajoute une nouvelle traduction
	 * 
	 * @return : la nouvelle traduction dans la langue demandée
	 */
	private synchronized String add(String lg, String page, String id, String defVal) throws Exception {
		String key = lg + sep + page + sep + id;
		if (!tblStr.containsKey(key)) {
			tblStr.put(key, defVal);
			// Update DB
			dbStore(lg, page, id, defVal);
		}
		// a translation loaded meanwhile wins over the default value
		return (String) tblStr.get(key);
	}

	public String getStr(String lg, String page, String id, String defVal) throws Exception {
		return getStr(lg, page, id, defVal, null);
	}
	/**
	 * Do not use page parameter if unsure
	 * 
	 * @return Retourne le string correspondant ou sa valeur par défaut si non trouvé
	 */
	public String getStr(String lg, String page, String id, String defVal, Hashtable params) throws Exception {
		// wait for a running load to finish
		int i = 0;
		// Waits at most 1000 × 50 ms, about 50 s, for a reload, then proceeds regardless.
		while (dbLoading && i < 1000) {
			i++;
			try {
				Thread.sleep(50);
				Thread.yield();
			}
			catch (InterruptedException ie) {
			}
		}
		// The reload happens before normalisation, on the caller's thread.
		if (System.currentTimeMillis() - lastLoadTime > reloadDelay) {
			dbLoad();
		}
		if (lg == null)
			lg = "FR";
		lg = lg.toUpperCase();

		if (page == null)
			page = "";

		if (id == null)
			return "";

		if (defVal == null)
			defVal = "";

		// The exact page entry wins. On a miss, the entry under DEFAULT_PAGE for the current site
		// is tried, for example "FR.-.DEFAULT_PAGE.shop.-.id" when the site is "shop".
		String key = lg + sep + page + sep + id;
		String val = (String) tblStr.get(key);
		if (val == null) {
			// fall back to the default page of the current site
			String site = "";
			WaRequestContext rc = WaRequestContext.getLocalInstance();
			if (rc != null) {
				site = rc.getSite();
				site = ((site != null) && (site.length() > 0)) ? "." + site : "";
			}
			key = lg + sep + DEFAULT_PAGE + site + sep + id;
			val = (String) tblStr.get(key);
		}

		if (val == null)
			val = add(lg, page, id, defVal);

		// Personalize
		if (params != null) {
			StringBuffer buf = new StringBuffer(val);
			Enumeration en = params.keys();
			while (en.hasMoreElements()) {
				String keyParam = (String) en.nextElement();
				StringTools.personalize("{" + keyParam + "}", (String) params.get(keyParam), buf);
				StringTools.personalize("<!--" + keyParam + "-->", (String) params.get(keyParam), buf);
			}
			return buf.toString();
		}
		return val;

	}

	public static void main(String[] args) {
		try {
			MLSS s = getInstance();
			String id = "totobeauchapeau";
			String str = s.getStr("FR", "TEST", id, "toto a un beau chapeau");
			System.out.println("Str: " + str);

			str = s.getStr("FR", "TEST", id, "toto a un beau chapeau");
			System.out.println("Str: " + str);

			str = s.getStr("FR", "TEST", id, "toto a un beau chapeau");
			System.out.println("Str: " + str);
		}
		catch (Exception e) {
			System.err.println("Erreur: " + e.getMessage());
		}
	}
}
