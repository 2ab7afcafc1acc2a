/*
 * Serializable bean for one stored string: a language code, a page, a string id and its text
 * value, plus a separate numeric technical key that is not the id. Only plain getters and setters,
 * with no checks; unset strings stay null and the key stays 0.
 */
package com.valbelix.core.mls.hdata.base;

import java.io.Serializable;

/** 
 * Mlss base.
 */
@SuppressWarnings("serial")
public class MlssBase implements Serializable
{

	/**
	 * Clef technique : id est une propriété ordinaire (mlss.id=:id).
	 */
	private long mlssKey;

	/**
	 * Language code of the string, for example "FR".
	 */
	private String lg;

	private String page;

	private String id;

	/**
	 * The text itself, returned for the language, page and id above.
	 */
	private String val;


	public long getMlssKey () {
		return this.mlssKey;
	}

	public void setMlssKey (long mlssKey) {
		this.mlssKey = mlssKey ;
	}

	public String getLg () {
		return this.lg;
	}

	public void setLg (String lg) {
		this.lg = lg ;
	}

	public String getPage () {
		return this.page;
	}

	public void setPage (String page) {
		this.page = page ;
	}

	public String getId () {
		return this.id;
	}

	public void setId (String id) {
		this.id = id ;
	}

	public String getVal () {
		return this.val;
	}

	public void setVal (String val) {
		this.val = val ;
	}

}
