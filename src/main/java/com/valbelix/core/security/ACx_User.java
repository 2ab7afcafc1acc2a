/*
 * Describes the user object that ACx_Ctrl reads from the HTTP session. getUserid is used to select
 * the user's profiles, while the other members are plain get/set pairs for account and contact
 * data. userAttrName is the prefix of the session attribute name, joined with "_" and the site
 * name.
 */
package com.valbelix.core.security;

public interface ACx_User {
 
	public static final String userAttrName = "ac_user";
	
	public int getUserid();
	public void setUserid(int userId);
	public String getLogin();
	public void setLogin(String login);
	public String getPassword();
	public void setPassword(String password);
	public String getFirstname();
	public void setFirstname(String firstname);
	public String getLastname();
	public void setLastname(String lastname);
	public String getGreeting();
	public void setGreeting(String greeting);
	public String getEmail();
	public void setEmail(String email);
	public String getLanguageid();
	public void setLanguageid(String languageid);
	public String getOrigin();
	public void setOrigin(String origin);
	public String getCryptedid();
	public void setCryptedid(String cryptedid);
	public Boolean getOptin();
	public void setOptin(Boolean optin);
	public String getCulture();
	public void setCulture(String culture);
	
}
