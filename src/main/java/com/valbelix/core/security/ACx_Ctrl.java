/*
 * Answers access questions for site/module/action requests, using rule tables read through
 * Hibernate into memory. getInstance builds one shared instance. Its constructor loads every URI
 * rule into URIAuthorizations, keyed by uri, and every profile grant into ProfileAuthorizations,
 * grouped by profile name. Each URI lookup tries the site/module/action key first, then
 * site/module, then the site alone, so the most specific stored rule is found first. A user's
 * profiles are queried by user id on first need and kept in UserProfiles. isAuthorized then grants
 * access when one of those profiles holds both the resource and the right named by the matched URI
 * rule.
 */
package com.valbelix.core.security;

import com.activeidea.utils.StringTools;
import com.valbelix.core.exception.WaFatalHibernateException;
import com.valbelix.core.hibernate.HibernateUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.hibernate.Session;

public class ACx_Ctrl {

	/**
	 * Stays null after a failed load, so each later getInstance call tries the constructor again.
	 */
	private static ACx_Ctrl instance = null;
	// KEY is id defined by site/module/action
	Map<String, AcxUriauthorization> URIAuthorizations = null;
	// KEY is profile
	Map<String, List<AcxProfileauthorization>> ProfileAuthorizations = null;
	// KEY is adminuserid
	Map<Integer, List<AcxUserprofile>> UserProfiles = null;
	
	private ACx_Ctrl() throws WaFatalHibernateException {
		Session hSession = HibernateUtil.getSession();
		URIAuthorizations = new Hashtable<String, AcxUriauthorization>();
		List<AcxUriauthorization> ualist = hSession.createQuery("select ua from AcxUriauthorization ua").list();
		if(ualist != null) {
			Iterator it = ualist.iterator();
			while (it.hasNext()) { 
				AcxUriauthorization URIAuthorization  = (AcxUriauthorization)it.next();
				// When two rows share a uri, only the one read last stays in the map, since put
				// keeps the latest value.
				URIAuthorizations.put(URIAuthorization.getUri(), URIAuthorization);
			}
		}
		List<AcxProfileauthorization> palist = hSession.createQuery("select pa from AcxProfileauthorization pa").list();
		ProfileAuthorizations = new Hashtable<String, List<AcxProfileauthorization>>();
		if(palist != null) {
			Iterator it = palist.iterator();
			while (it.hasNext()) { 
				AcxProfileauthorization profileAuthorization = (AcxProfileauthorization)it.next();
				String profile = profileAuthorization.getProfile();
				// Grants are grouped per profile in query order: the first grant of a profile
				// creates its Vector, later ones append to it, and the put stores that same list
				// again.
				List<AcxProfileauthorization> plist = ProfileAuthorizations.get(profile);
				if(plist == null) {
					plist = new Vector<AcxProfileauthorization>();
				} 
				plist.add(profileAuthorization);
				ProfileAuthorizations.put(profile,plist);
			}
		}		
		UserProfiles = new Hashtable<Integer, List<AcxUserprofile>>();
	}
	
	public synchronized static ACx_Ctrl getInstance() {
		if (instance == null) {
			try {
				instance = new ACx_Ctrl();
			}
			catch (WaFatalHibernateException e) {
				// The failure is only printed. This call returns null and instance stays null.
				e.printStackTrace();
			}
		}
		return instance;
	}
	
	// ========================================================
	// URIAuthorization accessors
	// ========================================================
	// true si siteName/moduleName/actionName impose une authorisation
	// sinon false
	public boolean isActionSecure(String siteName, String moduleName, String actionName) {
		// Returns whether the most specific stored rule demands a check. For site "shop", module
		// "admin" and action "edit" it tries "shop/admin/edit", then "shop/admin", then "shop".
		// The first key found gives true unless its right is AcxRight.AUTH_NOCHECK. When no key
		// matches, the action counts as open and false is returned.
		String URI1 = StringTools.nullFree(siteName) + "/" + 
			StringTools.nullFree(moduleName) + "/" + 
			StringTools.nullFree(actionName);
		String URI2 = StringTools.nullFree(siteName) + "/" + 
			StringTools.nullFree(moduleName);
		String URI3 = StringTools.nullFree(siteName);
		if(URIAuthorizations != null && URIAuthorizations.containsKey(URI1)) { 
			return (AcxRight.AUTH_NOCHECK.equals(URIAuthorizations.get(URI1).getRight())) ? false : true;
		} else if (URIAuthorizations != null && URIAuthorizations.containsKey(URI2)) {
			return (AcxRight.AUTH_NOCHECK.equals(URIAuthorizations.get(URI2).getRight())) ? false : true;
		} else if (URIAuthorizations != null && URIAuthorizations.containsKey(URI3)) {
			return (AcxRight.AUTH_NOCHECK.equals(URIAuthorizations.get(URI3).getRight())) ? false : true;
		}
		return false;
	}
	
	// retourne l'AcxUriauthorization de siteName/moduleName/actionName
	// sinon null
	public AcxUriauthorization getURIAuthorization(String siteName, String moduleName, String actionName) {
		// Uses the same three-step key lookup as isActionSecure, but returns the matched rule
		// itself whatever its right, so a NOCHECK rule is returned too.
		String URI1 = StringTools.nullFree(siteName) + "/" + 
			StringTools.nullFree(moduleName) + "/" + 
			StringTools.nullFree(actionName);
		String URI2 = StringTools.nullFree(siteName) + "/" + 
			StringTools.nullFree(moduleName);
		String URI3 = StringTools.nullFree(siteName);
		if(URIAuthorizations != null && URIAuthorizations.containsKey(URI1)) { 
			return URIAuthorizations.get(URI1);
		} else if (URIAuthorizations != null && URIAuthorizations.containsKey(URI2)) {
			return URIAuthorizations.get(URI2);
		} else if (URIAuthorizations != null && URIAuthorizations.containsKey(URI3)) {
			return URIAuthorizations.get(URI3);
		}
		return null;
	}
	
	// retourne la page de login de siteName/moduleName/actionName
	// sinon null
	public String getLoginPage(String siteName, String moduleName, String actionName) {
		String URI1 = StringTools.nullFree(siteName) + "/" + 
			StringTools.nullFree(moduleName) + "/" + 
			StringTools.nullFree(actionName);
		String URI2 = StringTools.nullFree(siteName) + "/" + 
			StringTools.nullFree(moduleName);
		String URI3 = StringTools.nullFree(siteName);
		// Unlike isActionSecure, a rule whose right is NOCHECK is skipped here instead of ending
		// the search. If "shop/admin/edit" is NOCHECK and "shop" is not, the login page of the
		// "shop" rule is returned.
		if(URIAuthorizations != null && URIAuthorizations.containsKey(URI1)
				&& !AcxRight.AUTH_NOCHECK.equals(URIAuthorizations.get(URI1).getRight())) {
			return URIAuthorizations.get(URI1).getLoginpage();
		}
		if (URIAuthorizations != null && URIAuthorizations.containsKey(URI2)
				&& !AcxRight.AUTH_NOCHECK.equals(URIAuthorizations.get(URI2).getRight())) {
			return URIAuthorizations.get(URI2).getLoginpage();
		}
		if (URIAuthorizations != null && URIAuthorizations.containsKey(URI3)
				&& !AcxRight.AUTH_NOCHECK.equals(URIAuthorizations.get(URI3).getRight())) {
			return URIAuthorizations.get(URI3).getLoginpage();
		}
		return null;
	}
	
	// retourne la page d'accès refusé de siteName/moduleName/actionName
	// sinon null
	public String getAccessDeniedPage(String siteName, String moduleName, String actionName) {
		String URI1 = StringTools.nullFree(siteName) + "/" + 
			StringTools.nullFree(moduleName) + "/" + 
			StringTools.nullFree(actionName);
		String URI2 = StringTools.nullFree(siteName) + "/" + 
			StringTools.nullFree(moduleName);
		String URI3 = StringTools.nullFree(siteName);
		// Uses the same key order and the same NOCHECK skipping as getLoginPage, and returns the
		// access-denied page of the first rule that needs a check.
		if(URIAuthorizations != null && URIAuthorizations.containsKey(URI1)
				&& !AcxRight.AUTH_NOCHECK.equals(URIAuthorizations.get(URI1).getRight())) {
			return URIAuthorizations.get(URI1).getAccessDeniedPage();
		}
		if (URIAuthorizations != null && URIAuthorizations.containsKey(URI2)
				&& !AcxRight.AUTH_NOCHECK.equals(URIAuthorizations.get(URI2).getRight())) {
			return URIAuthorizations.get(URI2).getAccessDeniedPage();
		}
		if (URIAuthorizations != null && URIAuthorizations.containsKey(URI3)
				&& !AcxRight.AUTH_NOCHECK.equals(URIAuthorizations.get(URI3).getRight())) {
			return URIAuthorizations.get(URI3).getAccessDeniedPage();
		}
		return null;
	}
	
	// ========================================================
	// AcxUserprofile accessors
	// ========================================================
	
	// retourne list<AcxUserprofile> la liste des AcxUserprofile de userid
	// sinon null
	@SuppressWarnings("unchecked")
	private List<AcxUserprofile> getUserProfiles(int userid) {
		// A cached non-empty list is returned as it is. A missing or empty entry triggers a query
		// by adminuserid; each returned row is appended to that list, which is created when
		// absent, and the list is stored back under the user id.
		List<AcxUserprofile> tmpList = UserProfiles.get(userid);
		if(tmpList == null || tmpList.isEmpty()) {
			Session hSession = null;
			try {
				hSession = HibernateUtil.getSession();
			}
			catch (WaFatalHibernateException e1) {
				e1.printStackTrace();
			}
			List<AcxUserprofile> uplist = hSession.createQuery("select up from AcxUserprofile up where up.adminuserid="+userid).list();
			if(uplist != null) {
				Iterator it = uplist.iterator();
				while (it.hasNext()) { 
					AcxUserprofile userProfile  = (AcxUserprofile)it.next();
					int adminuserid = userProfile.getAdminuserid();
					if(tmpList == null) {
						tmpList = new Vector<AcxUserprofile>();
					} 
					tmpList.add(userProfile);
					UserProfiles.put(adminuserid,tmpList);
				}
				// A user with no profile rows gets back null, or the empty cached list, and the
				// next call queries again because nothing non-empty was cached.
				return tmpList;
			}
		}
		return tmpList;
	}
	
	// true si user est authorisé sur siteName/moduleName/actionName
	// sinon false
	@SuppressWarnings("unchecked")
	public boolean isAuthorized(ACx_User user, String siteName, String moduleName, String actionName) {
		// A null user is refused before any rule is looked up.
		if(user==null) {
			return false;
		}
		// nous vérifions les autorisations : - siteName/moduleName/actionName
		//                                   - siteName/moduleName
		//                                   - siteName
		// dans cet ordre
		for(int i=0;i<3;i++) {
			// i = 0, 1 and 2 build the keys from most to least specific, for example
			// "shop/admin/edit", "shop/admin" and "shop".
			String URI = null;
			if(i == 0) {
				URI = StringTools.nullFree(siteName) + "/" + 
				StringTools.nullFree(moduleName) + "/" + 
				StringTools.nullFree(actionName);
			} else if(i == 1) {
				URI = StringTools.nullFree(siteName) + "/" + 
				StringTools.nullFree(moduleName);
			} else {
				URI = StringTools.nullFree(siteName);
			}
			// The first key present in URIAuthorizations decides the outcome. Less specific keys
			// are not consulted after a match, even when the user is refused.
			if(URIAuthorizations != null && URIAuthorizations.containsKey(URI)) {
				AcxUriauthorization authorization = URIAuthorizations.get(URI);
				// A profile grant allows access only when it equals both this resource and this
				// right.
				String resource = authorization.getRessource();
				String right = authorization.getRight();
				// Quel sont les profiles de l'utilisateur ?
				int userid = user.getUserid();
				Session hSession = null;
				try {
					hSession = HibernateUtil.getSession();
				}
				catch (WaFatalHibernateException e1) {
					e1.printStackTrace();
				}
				// Fills UserProfiles for this user the same way getUserProfiles does, so the call
				// below finds the list already cached.
				List<AcxUserprofile> tmpList = UserProfiles.get(userid);
				if(tmpList == null || tmpList.isEmpty()) {
					List<AcxUserprofile> uplist = hSession.createQuery("select up from AcxUserprofile up where up.adminuserid="+userid).list();
					if(uplist != null) {
						Iterator it = uplist.iterator();
						while (it.hasNext()) { 
							AcxUserprofile userProfile  = (AcxUserprofile)it.next();
							int adminuserid = userProfile.getAdminuserid();
							if(tmpList == null) {
								tmpList = new Vector<AcxUserprofile>();
							} 
							tmpList.add(userProfile);
							UserProfiles.put(adminuserid,tmpList);
						}
					}
				}
				// Any one of the user's profiles is enough. The loop returns true at the first
				// grant whose resource and right both equal the rule's, and profiles without
				// grants are skipped.
				List<AcxUserprofile> profiles = getUserProfiles(userid);
				if(profiles != null) {
					for (AcxUserprofile profile : profiles) {
						String user_profile = profile.getProfile();
						List<AcxProfileauthorization> profileauthorizations = ProfileAuthorizations.get(user_profile);
						if(profileauthorizations == null) {
							continue;
						}
						for (AcxProfileauthorization profileauthorization : profileauthorizations) {
							if(profileauthorization != null && 
									resource.equals(profileauthorization.getRessource()) &&
									right.equals(profileauthorization.getRight())) {
								// authorisation for this profile ok...
								return true;
							}
						}
					}
				}
				// la règle la plus spécifique trouvée décide
				return false;
			}
		}
		// Reached only when none of the three keys has a rule, so an action without any rule is
		// not authorized here, although isActionSecure treats it as open.
		return false;
	}
	
	// true si l'utilisateur est authentifié sur siteName/moduleName/actionName
	// sinon false
	public boolean isUserAuthenticated(HttpSession session, String siteName, String moduleName, String actionName) {
		// The user is stored under ACx_User.userAttrName joined with "_" and the site name; for
		// site "shop" the attribute is "ac_user_shop". Being present is not enough, because the
		// site/module/action rules must also grant access.
		ACx_User user = (ACx_User) session.getAttribute(ACx_User.userAttrName + "_" + siteName);
		if (user == null) {
			return false;
		}
		return isAuthorized(user, siteName, moduleName, actionName);
	}
	
	// true si user.profile contient ressource:right
	// sinon false
	@SuppressWarnings("unchecked")
	public boolean hasRight(ACx_User user, String ressource, String right) {
		// Checks grants directly, without any URI rule. It returns true when any profile of the
		// user has a grant whose resource and right equal the given ones.
		List<AcxUserprofile> profiles = getUserProfiles(user.getUserid());
		if(profiles != null) {
			for (AcxUserprofile profile : profiles) {
				List<AcxProfileauthorization> authorizations = ProfileAuthorizations.get(profile.getProfile());
				if(authorizations == null) {
					continue;
				}
				for (AcxProfileauthorization authorization : authorizations) {
					if(authorization.getRessource().equals(ressource) && authorization.getRight().equals(right)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// true si user.profile contient profile
	// sinon false
	@SuppressWarnings("unchecked")
	public boolean hasProfile(ACx_User user, String profile) {
		// Profile names are compared with String.equals, so the match is case-sensitive and a null
		// profile argument never matches.
		List<AcxUserprofile> userProfiles = getUserProfiles(user.getUserid());
		if(userProfiles != null) {
			for (AcxUserprofile userProfile : userProfiles) {
				if(userProfile.getProfile().equals(profile)) {
					return true;
				}
			}
		}
		return false;
	}

}
