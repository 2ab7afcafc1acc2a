package com.valbelix.core.tools;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * Helps to keep a track of every URI displayed to the user
 * in order to have a go back button. The URI are not displayed to the user.
 */
public class BackURIManager {
	
	/**
	 * When called the first time by a user, initialized this helper and store it in the session.
	 * @param session the HttpSession
	 * @return the BackURIManager for this session.
	 */
	public static BackURIManager getInstance(HttpSession session) {
		// The attribute name "backURIManager" is the only link between calls, so renaming it loses
		// every URI stored so far in open sessions.
		BackURIManager backURIManager = (BackURIManager) session.getAttribute("backURIManager");
		if (backURIManager == null) {
			backURIManager = new BackURIManager();
			session.setAttribute("backURIManager", backURIManager);
		}
		return backURIManager;
	}
	
	private Hashtable<Integer, String> URIs = new Hashtable<Integer, String>();

	/**
	 * Stores the URI under its hash code.
	 * @param URI the URI to remember
	 * @return the hash to retrieve the URI with
	 */
	public int addURI(String URI) {
		// Two different URIs with the same hash code share one slot, and the later one replaces
		// the earlier, so a hash can return a different URI than the one it was issued for.
		int hash = URI.hashCode();
		URIs.put(new Integer(hash), URI);
		return hash;
	}
	
	/**
	 * @param hash the hash of the URI to be returned
	 * @return the stored URI, or null if none is known for that hash
	 */
	public String getURI(int hash) {
		// Returns null for any hash never passed out by addURI in this session.
		return URIs.get(new Integer(hash));
	}
}
