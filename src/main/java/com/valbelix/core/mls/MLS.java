package com.valbelix.core.mls;

import com.activeidea.utils.StringTools;

import java.util.Hashtable;

/**
 * Class de gestion du système multi-langues
 */
public class MLS {

	/**
	 * Separator used in cache keys. A language such as "FR" and a page "TEST" give the key
	 * "FR.-.TEST".
	 */
	private static final String			sep					= ".-.";

	private static Hashtable	instances = new Hashtable();
	private static MLSS							mlss				= null;

	/**
	 * Retourne l'instance courante de la class de gestion du multi-langues
	 * @param lg : code du langage, exemple "FR"
	 * @param page : nom de la page demandée ou nom du module. Utilisé pour regrouper les messages.
	 * 
	 */
	public static MLS getInstance(String lg, String page) throws Exception {
		// A null language falls back to "FR". It is then upper-cased, so "fr" and "FR" share one
		// instance.
		if (lg == null)
			lg = "FR";
		lg = lg.toUpperCase();

		if (page == null)
			page = "";

		// There is one cached instance per language and page pair. The Hashtable is synchronized
		// per call, but check-then-put is not atomic, so two threads may each build an instance
		// and the last put wins.
		String key = lg + sep + page;
		MLS instance = (MLS) instances.get(key);
		if (instance == null) {
			instance = new MLS(lg, page);
			instances.put(key, instance);
		}
		return instance;
	}

	public static void closeInstance() {
	}

	private String								curLg		= null;
	private String								curPage		= null;

	/*
	 * Constructor. Call getInstance() instead.
	 */
	private MLS(String lg, String page) throws Exception {
		// The store is shared by every instance. Building the first MLS triggers the initial
		// database load through MLSS.getInstance().
		mlss = MLSS.getInstance();
		this.curLg = lg;
		this.curPage = page;
	}

	public String getLg() {
		return curLg;
	}
	
	public String getPage() {
		return curPage;
	}

	/**
	 * Retourne la traduction de l'id donné
	 * @return : le string court dans la langue demandée si possible sinon string par défaut
	 */
	public String getStr(String id, String defVal) {
		return getStr(id, defVal, null);
	}

	/**
	 * Retourne la traduction de l'id donné, personnalisée avec les paramètres
	 * @return : le string court dans la langue demandée si possible sinon string par défaut
	 */
	public String getStr(String id, String defVal, Hashtable params) {
		try {
			// Any failure in the store is logged and yields "", not the default value.
			return mlss.getStr(curLg, curPage, id, defVal, params);
		}
		catch (Exception e) {
			System.err.println("Error trying to get id '" + id + "': " + e.getMessage());
			return "";
		}
	}

	/**
	 * Remplace "/ml/" par le code de la langue courante dans l'url
	 * @return : la String de l'url dans la langue demandée si possible sinon url de base
	 */
	public String getUrl(String url) {
		try {
			// With curLg "FR", every "/ml/" in the url becomes "/fr/".
			String replace = "/" + curLg.toLowerCase() + "/";
			url = StringTools.replace("/ml/", replace, url);
			return url;
		}
		catch (Exception e) {
			System.err.println("Error trying to ML url '" + url + "': " + e.getMessage());
			// On error the url is returned with whatever replacement had already been applied,
			// possibly none.
			return url;
		}
	}

	public static void main(String[] args) {
		try {
			MLS s = getInstance("FR", "TEST");
			String id = "totobeauchapeau";
			String str = s.getStr(id, "toto a un beau chapeau");
			System.out.println("Str: " + str);

			System.out.println("Str: " + str);

			System.out.println("Str: " + str);
		}
		catch (Exception e) {
			System.err.println("Erreur: " + e.getMessage());
		}
	}

}
