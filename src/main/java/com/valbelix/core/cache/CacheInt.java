package com.valbelix.core.cache;

import com.activeidea.utils.ws.AppMain;
import com.valbelix.core.tools.Util;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Classe permettant l'interface entre le framework et l'implémentation du cache
 *
 */
public class CacheInt {
	/**
	 * Created once by getInstance and then reused for every later call, whatever Properties those
	 * later calls pass.
	 */
	private static CacheInt instance = null;
	private Cache cache = null;
	private Object rules = null;
	private Class rulesClass = null;
	private String rootKey = null;
	
	private Logger logger = null;

	private boolean timetag = false;

	
	/**
	 * @param props
	 * @return l'instance unique, créée au premier appel
	 * @throws Exception
	 */
	public synchronized static CacheInt getInstance(Properties props) throws Exception {
		if (instance == null) {
			instance = new CacheInt(props);
		}
		return instance;
	}
	
	/**
	 * Constructeur
	 * @param props
	 * @throws Exception
	 */
	public CacheInt(Properties props) throws Exception {
		logger = Logger.getLogger(CacheInt.class);
		
		try {
			logger.info("Loading caching...");
	
			// Caching is on unless "cache.isactive" is set to something other than "1"; when off,
			// cache and rules stay null, so isAvailable() returns false and every cache method
			// does nothing.
			if ("1".equals(props.getProperty("cache.isactive", "1"))) {
				String cacheImpl = props.getProperty("cache.impl.class", "");
				
				if (cacheImpl != null && cacheImpl.length() > 0) {
					// The implementation class must have a public constructor taking a single
					// Properties argument, or the reflective lookup fails and is caught below.
					Class dynClass = Class.forName(cacheImpl);
					Class[] argDef = new Class[] {Properties.class};
					Object[] argVal = new Object[] {props};
					cache = (Cache)dynClass.getConstructor(argDef).newInstance(argVal);
					
					// The rules class is fixed; it needs a public no-argument constructor, and its
					// public "cei..." methods are looked up by name in buildCacheEntryInfo.
					rulesClass = Class.forName("com.valbelix.core.cache.CacheRules");
					rules = rulesClass.getConstructor().newInstance();
					
					logger.info("Caching loaded.");
				} else {
					logger.info("Caching not loaded: no implementation found.");
				}
				
				// rootKey is only set when caching is active; buildCacheEntryInfo relies on it as
				// the prefix of every generated key.
				rootKey = AppMain.getInstance().getAppName();
				
				if ("1".equals(props.getProperty("cache.timetag", "0"))) {
					this.timetag = true;
				}
			} else {
				logger.info("Caching not loaded: desactivated in configfile.");
			}
		} catch (Exception e) {
			logger.error("Invoke CacheImpl or CacheRules constructor failed: ", e);
			Throwable t = e.getCause();
			if (t != null) {
				logger.error("Cause: " + t.getMessage());
				logger.error("Cause stacktrace: ", t);
			}
			logger.info("Caching not loaded: no implementation found.");
		}
	}
	

	/**
	 * @return true si l'implémentation du cache a bien été initialisée
	 */
	public boolean isAvailable() {
		try {
			// Both objects are needed: cache stores the entries and rules supplies the entry info.
			if (cache == null || rules == null) {
				return false;
			}
			return cache.isAvailable();
		} catch (Exception e) {
			logger.error("Error invoking isAvailable: ", e);
			return false;
		}
	}

	/**
	 * Construit le CacheEntryInfo à partir de la méthode de CacheRules la plus spécifique trouvée
	 * @param type
	 * @param site
	 * @param module
	 * @param action
	 * @return le CacheEntryInfo, ou null si aucune règle ne s'applique
	 */
	public CacheEntryInfo buildCacheEntryInfo(String type, String site, String module, String action) {
		// Rules are tried from most specific to least specific, and the first method that returns
		// a non-null result wins. For example, type "Page", site "shop", module "cart", action
		// "view" tries ceiPageShopCartView, then ceiPageShopCart, then ceiPageShop, and finally
		// ceiPageDefault.
		if (!isAvailable()) {
			return null;
		}

		CacheEntryInfo cei = null;
		try {
			
			// --Cas : meth($ceitypesitemoduleaction)
			try {
				// A missing method only means this level has no rule; that exception is ignored so
				// the search moves on to the next level.
				Method method = rulesClass.getMethod("cei" + type + Util.upperCaseFirstChar(site) + Util.upperCaseFirstChar(module) + Util.upperCaseFirstChar(action));
				if (method != null) {
					cei = (CacheEntryInfo)method.invoke(rules);
				}
			} catch (NoSuchMethodException e) {
			}
			
			// --Cas : meth($ceitypesitemodule)
			if (cei == null) {
				try {
					Method method = rulesClass.getMethod("cei" + type + Util.upperCaseFirstChar(site) + Util.upperCaseFirstChar(module));
					if (method != null) {
						cei = (CacheEntryInfo)method.invoke(rules);
					}
				} catch (NoSuchMethodException e) {
				}
			}

			// --Cas : meth($ceitypesite)
			if (cei == null) {
				try {
					Method method = rulesClass.getMethod("cei" + type + Util.upperCaseFirstChar(site));
					if (method != null) {
						cei = (CacheEntryInfo)method.invoke(rules);
					}
				} catch (NoSuchMethodException e) {
				}
			}
			
			// --Cas : meth($ceitypeDefault)
			if (cei == null) {
				try {
					Method method = rulesClass.getMethod("cei" + type + "Default");
					cei = (CacheEntryInfo)method.invoke(rules);
				} catch (NoSuchMethodException e) {
				}
			}
		} catch (Exception e) {
			logger.info("Error in your CacheRules method: ", e);
			Throwable t = e.getCause();
			if (t != null) {
				logger.info("Cause: " + t.getMessage());
				logger.info("Cause stacktrace: ", t);
			}
		}
		
		// Keys that do not already start with rootKey are made unique by prefixing them with
		// rootKey, type, site, module and action, each followed by the separator. A key that
		// already starts with rootKey is left as it is, so calling this twice does not prefix the
		// key twice.
		if (cei != null && cei.getKey() != null && !cei.getKey().startsWith(this.rootKey)) {
			cei.setKey(this.rootKey + CacheEntryInfo.separator + type + CacheEntryInfo.separator + site + CacheEntryInfo.separator + module + CacheEntryInfo.separator + action + CacheEntryInfo.separator + cei.getKey());
		}
		
		return cei;
	}


	/**
	 * Teste l'existence d'une entrée pour une clé
	 * @param key
	 * @return true si l'entrée existe
	 */
	public boolean containsKey(String key) {
		if (!isAvailable()) {
			return false;
		}

		return cache.containsKey(key);
	}

	/**
	 * méthode permetant de récuperer une entrée de cache générée à partir de la clé.
	 * @param key clé du cache
	 * @return entrée de cache si cette entrée existe, nulle sinon
	 */
	public String get(String key) {
		if (!isAvailable()) {
			return null;
		}

		return cache.get(key);
	}

	/**
	 * Méthode permetant de générer et d'ajouter une entrée de cache à partir de la clé et de la valeur
	 * @param key
	 * @param value
	 * @return l'entrée de cache précédemment contenu pour cette clé
	 */
	public String put(String key, String value) {
		if (!isAvailable()) {
			return null;
		}

		// With "cache.timetag" set to "1", an HTML comment holding the store time in milliseconds
		// is put in front of the stored value, so every later get returns that prefix along with
		// the content.
		if (timetag) {
			value = "<!--cache time:" + System.currentTimeMillis() + "-->" + value;
		}

		return cache.put(key, value);
	}
	
	/**
	 * Méthode permetant de générer et d'ajouter une entrée de cache à partie d'un CacheEntryInfo.
	 * L'entrée de cache est générée à partir de la clé et de la valeur.
	 * @param cei
	 * @return l'entrée de cache précédemment contenu pour cette clé
	 */
	public String put(CacheEntryInfo cei) {
		if (!isAvailable()) {
			return null;
		}

		// This changes the caller's CacheEntryInfo in place, so calling put again with the same
		// object adds a second time prefix.
		if (timetag) {
			cei.setValue("<!--cache time:" + System.currentTimeMillis() + "-->" + cei.getValue());
		}

		return cache.put(cei);
	}

	/**
	 * Invalidation de cache pour une clé
	 * @param key
	 */
	public void invalidate(String key) {
		if (!isAvailable()) {
			return;
		}

		cache.invalidate(key);
	}

	/**
	 * Invalidation de cache pour une clé
	 * @param key
	 * @param wait
	 */
	public void invalidate(String key, boolean wait) {
		if (!isAvailable()) {
			return;
		}

		cache.invalidate(key, wait);
	}
	
	/**
	 * Obtention de la liste des clé de dépendance
	 * @return la liste des clés, ou null si le cache n'est pas disponible
	 */
	public Collection<String> getDependencyIdsList() {
		if (!isAvailable()) {
			return null;
		}
		
		return cache.getDependencyIdsList();
	}
}
