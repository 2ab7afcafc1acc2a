/*
 * Serializable holder for one authorization record: an int id and five strings for a URI, a
 * resource, a right, a login page and an access-denied page. The three constructors fill none,
 * only the id, or all six values. Every getter and setter reads or writes its field directly with
 * no checks, so unset strings stay null and the id stays 0.
 */
package com.valbelix.core.security.base;

import java.io.Serializable;

/** 
 * AcxUriauthorization base.
 */
@SuppressWarnings("serial")
public class AcxUriauthorizationBase implements Serializable
{


	private int id;

	private String uri;

	private String ressource;

	private String right;

	private String loginpage;

	private String accessDeniedPage;



	/**
	 * Builder.
	 */
	public AcxUriauthorizationBase () {
		
	}

	/**
	 * Builder with parameters.
	 * @param id
	 */
	public AcxUriauthorizationBase ( int id) {
		this.id = id;
		
	}

	/**
	 * Full parameter Builder.
	 * @param id
	 * @param uri
	 * @param ressource
	 * @param right
	 * @param loginpage
	 * @param accessDeniedPage
	 */
	public AcxUriauthorizationBase ( int id, String uri, String ressource, String right, String loginpage, String accessDeniedPage) {
		// Arguments are stored in declaration order; swapping two string arguments at a call site
		// compiles silently, as all five share one type.
		this.id = id;
		this.uri = uri;
		this.ressource = ressource;
		this.right = right;
		this.loginpage = loginpage;
		this.accessDeniedPage = accessDeniedPage;
		
	}



	public int getId () {
		return this.id;
	}

	public void setId (int id) {
		this.id = id ;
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


	public String getLoginpage () {
		return this.loginpage;
	}

	public void setLoginpage (String loginpage) {
		this.loginpage = loginpage ;
	}


	public String getAccessDeniedPage () {
		return this.accessDeniedPage;
	}

	public void setAccessDeniedPage (String accessDeniedPage) {
		this.accessDeniedPage = accessDeniedPage ;
	}

}
