/*
 * Holds a single process-wide configuration context, created by either init method, which records
 * the primary and alternate config directories. It then loads the main "application" config and
 * hands its log4j.configfile path to log4j. getConfigFile serves cached WaProperties by path,
 * loading and caching on a miss, and reloadAll refreshes every cached file. getInstance returns
 * null until an init method has run.
 */
package com.valbelix.core.tools;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.PropertyConfigurator;

public class WaConfigContext {

	/**
	 * Each init call replaces it, discarding the previous cache.
	 */
	private static WaConfigContext instance = null;

	private String configDir = null;
	private String configDirAlt = null;

	private Map<String,WaProperties> cache;

	public static void init(ServletContext servletContext) throws Exception {
		instance = new WaConfigContext(servletContext);
	}
	
	public static void init(String configDir) throws Exception {
		instance = new WaConfigContext(configDir);
	}

	public static WaConfigContext getInstance() {
		return instance;
	}

	private WaConfigContext(ServletContext servletContext) throws Exception {
		configDir = servletContext.getInitParameter("configdir");
		configDirAlt = servletContext.getInitParameter("configdir_alt");

		init();
	}
	
	private WaConfigContext(String configDir) throws Exception {
		this.configDir = configDir;
		this.configDirAlt = null;

		init();
	}

	protected void init() {
		
		cache = new HashMap<String,WaProperties>();
		
		// This text is what gets printed if reading the main config throws before a path is known.
		String log4jPath="<Unable to read configFile>";
		WaProperties configFile = null;
		try {
			configFile = getMainConfigFile();
			log4jPath = configFile.getProperty("log4j.configfile", "");
			// configureAndWatch has log4j re-read the file when it changes. Any failure is only
			// printed to stderr, and startup continues.
			PropertyConfigurator.configureAndWatch(log4jPath);
		} catch (Exception e) {
			System.err.println ("WaFramework : log4j config file not found: "+log4jPath);
		}		
	}	
	
	
	public WaProperties getMainConfigFile() {
		return getConfigFile("application");
	}

	public WaProperties getConfigFile(String fileName) {

		//look in the cache
		WaProperties config = cache.get(configDir+"/"+fileName+".cfg");
		if(config==null){
			config = cache.get(configDirAlt+"/"+fileName+".cfg");
		}
		
		//load if missing
		if(config==null){
			config = new WaProperties(fileName,configDir,configDirAlt);
			cache.put(config.getPathName(),config);
		}
		
		return config;
	}

	public void reloadAll() {
		for (WaProperties config:cache.values()){
			config.reload();
		}
	}
	
}
