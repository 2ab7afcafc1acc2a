/*
 * Serializable record of one access event: the numeric user id and login of who made it, the
 * requested URI, the resource and right involved, the client IP and when it was created. Plain
 * fields with getters and setters and no logic; any value left unset stays 0 or null.
 */
package com.valbelix.core.security.base;

import java.io.Serializable;
import java.util.Date;

/** 
 * AcxLog base.
 */
@SuppressWarnings("serial")
public class AcxLogBase implements Serializable
{

	/**
	 * Numeric id of the record itself, separate from userid.
	 */
	private int id;

	private int userid;

	private String login;

	private String uri;

	private String ressource;

	private String right;

	/**
	 * Client address kept as text, not parsed or checked here.
	 */
	private String ip;

	/**
	 * A java.util.Date, so it holds a time of day as well as a date.
	 */
	private Date createdon;


	public int getId () {
		return this.id;
	}

	public void setId (int id) {
		this.id = id ;
	}

	public int getUserid () {
		return this.userid;
	}

	public void setUserid (int userid) {
		this.userid = userid ;
	}

	public String getLogin () {
		return this.login;
	}

	public void setLogin (String login) {
		this.login = login ;
	}

	public String getUri () {
		return this.uri;
	}

	public void setUri (String uri) {
		this.uri = uri ;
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

	public String getIp () {
		return this.ip;
	}

	public void setIp (String ip) {
		this.ip = ip ;
	}

	public Date getCreatedon () {
		return this.createdon;
	}

	public void setCreatedon (Date createdon) {
		this.createdon = createdon ;
	}

}
