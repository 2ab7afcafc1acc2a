/*
 * Serializable row assigning a profile name to a user through adminuserid, with an int id of its
 * own. Plain getters and setters and no checks.
 */
package com.valbelix.core.security.base;

import java.io.Serializable;

/** 
 * AcxUserprofile base.
 */
@SuppressWarnings("serial")
public class AcxUserprofileBase implements Serializable
{

	private int id;

	/**
	 * Numeric id of the user this profile belongs to.
	 */
	private int adminuserid;

	private String profile;


	public int getId () {
		return this.id;
	}

	public void setId (int id) {
		this.id = id ;
	}

	public int getAdminuserid () {
		return this.adminuserid;
	}

	public void setAdminuserid (int adminuserid) {
		this.adminuserid = adminuserid ;
	}

	public String getProfile () {
		return this.profile;
	}

	public void setProfile (String profile) {
		this.profile = profile ;
	}

}
