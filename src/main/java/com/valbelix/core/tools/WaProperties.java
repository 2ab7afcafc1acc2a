/*
 * Loads a .cfg properties file from a main folder, falling back to an alternate one, and returns
 * values that can depend on the current request's site, module and action. Keys of the form
 * VAR.name declare placeholders $name$, which are replaced in the values returned. Context-aware
 * lookup reads the request context bound to the current thread, so the same key can give different
 * values per request. save writes the current values back into the file and keeps its comments,
 * blank lines and order.
 */
package com.valbelix.core.tools;

import com.activeidea.utils.StringTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public class WaProperties extends Properties {
	
	public static String VAR = "VAR";
	protected String fileName = null;
	protected String configDir = null;
	protected String configDirAlt = null;
	protected String pathName = null;
	/**
	 * Placeholder names taken from keys that start with VAR.; stays null until a file has been
	 * read, and replaceVariable then returns values unchanged.
	 */
	protected Set<String> variables = null;
	
	public WaProperties(String fileName, String configDir, String configDirAlt) {
		super();
		this.fileName = fileName;
		this.configDir = configDir;
		this.configDirAlt = configDirAlt;
		load();
	}
	
	private void load() {
		FileInputStream in = null;
		try {

            pathName = this.configDir + "/" + fileName + ".cfg";
            in = loadConfigFile(pathName);
            // pathName keeps the last path tried, so after a failed fallback it names the
            // alternate file, which the error log and save both use.
            if(in == null) {
            	pathName = this.configDirAlt + "/" + fileName + ".cfg";
                in = loadConfigFile(pathName);
            }
            
			if (in != null) {
				load(in);
				
				// The placeholder set is rebuilt on each load; a key VAR.root adds the name root.
				variables = new HashSet<String>();
				Set<Object> keys = super.keySet();
				for (Object kObj : keys) {
					String k = (String) kObj;
					if (k.startsWith(VAR + ".") ) {
						String var = k.substring((VAR + ".").length());
						variables.add(var);
					}
				}
			}
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("Unable to load " + pathName, e);
		} finally {
			try {in.close();} catch(Exception e) {}
		}
	}
	
	/**
	 * Recharge le fichier de configuration
	 */
	public void reload() {
		load();
	}

	/** Met à jour le fichier de configuration à partir des mises à jour effectuées dans "this"
	 * ATTENTION !!! Ne pas appeler store(BufferedOutputStream out) car les commentaires sont perdus.
	 */
	public void save() throws Exception {
		BufferedReader in = null;
		BufferedWriter out = null;
		
		Vector vectorFile = new Vector();
		Hashtable htProperties = new Hashtable();
		try {
			// ISO-8859-1, as Properties.load reads the file
			in = new BufferedReader(new InputStreamReader(new FileInputStream(pathName), "ISO-8859-1"));
			String key = null, value = null;
			// Remplacement par les nouvelles valeurs
			String tmp = in.readLine(); 
			int equalPos = 0, commentPos = 0;
			while(tmp != null) { 
				tmp = tmp.trim();
				if(tmp.length() == 0) vectorFile.add(tmp);
				else {
					equalPos = tmp.indexOf('='); 
					commentPos = tmp.indexOf('#');
					// A line counts as an assignment only if it has an '=' and any '#' comes after
					// it, so commented-out assignments are copied as they are.
					if(equalPos > -1 && (commentPos == -1 || commentPos > equalPos)) {
						key = tmp.substring(0, equalPos).trim();
						// The value keeps everything after the first '=', leading spaces included,
						// and is replaced by the raw in-memory value when the two differ.
						value = tmp.substring(equalPos+1);
						if(getInternalProperty(key)!=null && !getInternalProperty(key).equals(value)) {
							// Les valeurs sont différentes. On prend getInternalProperty(key)
							value = getInternalProperty(key);
						}
						// Backslashes become slashes in every rewritten value, whether or not the
						// value changed.
						value = StringTools.replace("\\", "/", value);
						vectorFile.add(key +"="+ value);
						// Marks each key already written, so the loop below appends only keys held
						// in memory but absent from the file.
						htProperties.put(key, "");
					} else 
						vectorFile.add(tmp);					
				}
				tmp = in.readLine();
			}
			in.close();
			// ajout des nouvelles valeurs qui n'existent pas dans le fichier de config
			Enumeration<Object> e = keys();
			while(e.hasMoreElements()) {
				key = (String)e.nextElement();
				if(!htProperties.containsKey(key)) {
					vectorFile.add(key +"="+ getInternalProperty(key));					
				}
			}

			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pathName), "ISO-8859-1"));
			for (int i=0; i<vectorFile.size(); i++) {
				tmp = (String) vectorFile.get(i);
				// Lines are written with CRLF endings in ISO-8859-1, whatever endings the file had
				// before.
				out.write(tmp +"\r\n");
			}
			out.close();
			
		} finally {
			try {in.close();} catch(Exception e) {}
			try {out.close();} catch(Exception e) {}
		}
	}
	
	/** Charge le fichier par son chemin complet */
	private FileInputStream loadConfigFile(String pathName) {
		FileInputStream in = null;
		
		if (pathName != null) {
			try {
				in = new FileInputStream(pathName);
			}catch (FileNotFoundException e) {}
		}
		return in;
	}
	
	/** Chemin du fichier de configuration 
	 * @return le pathName */
	public String getPathName() {
		return pathName;
	}	
	
	@Override
	public String getProperty(String key, String defaultValue) {
		// Goes through the context-aware lookup; only the default needs substitution here, because
		// a value that was found already had it.
		String value = getProperty(key);
		if (value == null) {
			value = defaultValue;
			value = replaceVariable(value);
		}
		return value;
	}
	
	public String getProperty(String key, String site, String module, String action) {
		String value = null;
		
		//Affinage de la recherche ?
		if(key.contains("#.") || key.contains(".#")) {
			//Clef dépendante d'un contexte
			site = StringTools.nullFree(site);
			module = StringTools.nullFree(module);
			action = StringTools.nullFree(action);
			
			String k = key.replace("##", "#").replace("#", site+"."+module+"."+action);
			value = super.getProperty(k);
			
			if(value==null) {
				k = key.replace("##", "#").replace("#", site+"."+module);
				value = super.getProperty(k);
			}
			if(value==null) {
				k = key.replace("##", "#").replace("#", site);
				value = super.getProperty(k);
			}
			if(value == null) {
				k = key.replace("##", "#").replace("#", "").replace("..", ".");
				value = super.getProperty(k);
			}
		} else {
			value = super.getProperty(key);
		}
		
		if(value != null) {
			value = replaceVariable(value);
		}
		return value;
	}
	
	@Override
	public String getProperty(String key) {
		// With no context bound to this thread, as outside a request, the key is looked up exactly
		// as written.
		WaRequestContext rc = WaRequestContext.getLocalInstance();
		String value = null;
		if(rc == null) {
			value = super.getProperty(key);
			if(value != null) {
				value = replaceVariable(value);
			}
		} else {
			String site = rc.getSite();
			String module = rc.getModule();
			String action = rc.getAction();
			value = getProperty(key, site, module, action);
		}
		return value;
	}
	
	/**
	 * Raw stored value with no context resolution or placeholder substitution, so save writes
	 * placeholders back unchanged.
	 */
	protected String getInternalProperty(String key) {
		return super.getProperty(key);
	}
	
	private String replaceVariable(String value) {
		if (variables == null) return value;
		
		for (String variable: variables) {
			if (value.contains("$" + variable + "$")) {
				// The variable's value comes through getProperty, so placeholders inside it are
				// replaced too and nested variables resolve.
				String varValue = this.getProperty(VAR+"."+variable);
				value = StringTools.replace("$" + variable + "$", varValue, value);
			}
		}
		
		return value;
	}

}
