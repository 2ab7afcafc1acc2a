/*
 * Serializable row linking a profile name to a resource and a right, all held as strings, with an
 * int id of its own. Plain getters and setters; the id stays 0 until set.
 */
package com.valbelix.core.security.base;

import java.io.Serializable;

/** 
 * AcxProfileauthorization base.
 */
@SuppressWarnings("serial")
public class AcxProfileauthorizationBase implements Serializable
{

	private int id;

	/**
	 * Profile name the right is granted to, such as "manager".
	 */
	private String profile;

	private String ressource;

	private String right;


	public int getId () {
		return this.id;
	}

	public void setId (int id) {
		this.id = id ;
	}

	public String getProfile () {
		return this.profile;
	}

	public void setProfile (String profile) {
		this.profile = profile ;
	}

	public String getRessource () {
		return this.ressource;
	}

	public void setRessource (String ressource) {
		this.ressource = ressource ;
	}

	public String getRight () {
		return this.right;
	}

	public void setRight (String right) {
		this.right = right ;
	}

}
