/*
 * Fills audit columns on entities as Hibernate writes them: on insert it sets the creation date
 * and creator login, on a dirty flush the modification date and modifier login, and the other
 * hooks leave the state alone. The login is read from the ACx_User kept in the HTTP session under
 * "ac_user_" plus the request's "site" attribute, reached through the WaRequestContext of the
 * current request. HibernateUtil opens each thread's session with a new instance of this class.
 */
package com.valbelix.core.hibernate;

import com.valbelix.core.security.ACx_User;
import com.valbelix.core.tools.WaRequestContext;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

public class WaHibernateInterceptor extends EmptyInterceptor {

	public WaHibernateInterceptor(){
	}

	public void afterTransactionCompletion(Transaction tx) {
	}

	public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
	}

	// Stamps the modification date and the login of the current site user
	public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
		// Without a previous-state snapshot nothing is stamped, and returning false tells
		// Hibernate the state array was not changed.
		if (previousState == null) {
			return false;
		}
		else {
			// ctr counts matched audit properties, and returning true tells Hibernate that
			// currentState was modified.
			int ctr = 0;
			for(int i = 0 ; i < propertyNames.length ; i++){
				if("modifiedOn".equals(propertyNames[i]) 
						|| "modifiedon".equals(propertyNames[i])
						|| "lastModifiedOn".equals(propertyNames[i])
						|| "lastmodifiedon".equals(propertyNames[i])) {
					currentState[i] = new Date();
					ctr++;
				}
				if("modifiedBy".equals(propertyNames[i]) 
						|| "modifiedby".equals(propertyNames[i])
						|| "lastModifiedBy".equals(propertyNames[i])
						|| "lastmodifiedby".equals(propertyNames[i])) {
					WaRequestContext rc = WaRequestContext.getLocalInstance();
					// When there is no request context, no site, or no user in the session, the
					// login field keeps its current value, but ctr is still incremented, so the
					// method reports a change anyway.
					if(rc != null) {
						String siteName = (String) rc.getRequest().getAttribute("site");
						if (siteName != null && !"".equals(siteName)) {
							ACx_User user = (ACx_User) rc.getSession().getAttribute("ac_user_"+siteName);
							if (user!=null) { currentState[i] = user.getLogin();} 
						}						
					}
					ctr++;
				}
				// The scan stops as soon as two audit properties have been matched, which is the
				// usual case of one date plus one login.
				if(ctr == 2)
					break;
			}
			return ctr > 0;
		}
	}

	public boolean onLoad(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		return false;
	}

	/**
	 * Same scheme as onFlushDirty, but for inserts. The creation fields are written into state,
	 * and a return of true tells Hibernate the array was modified.
	 */
	public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		int ctr = 0;
		for(int i = 0 ; i < propertyNames.length ; i++){			
			if ("createdOn".equals(propertyNames[i]) 
					|| "createdon".equals(propertyNames[i])) {
				state[i] = new Date();
				ctr++;
			}
			if ("createdBy".equals(propertyNames[i]) 
					|| "createdby".equals(propertyNames[i])) {
				WaRequestContext rc = WaRequestContext.getLocalInstance();						
				if (rc != null) {
					String siteName = (String) rc.getRequest().getAttribute("site");
					if (siteName != null && !"".equals(siteName)) {
						ACx_User user = (ACx_User) rc.getSession().getAttribute("ac_user_"+siteName);
						if (user!=null) { state[i] = user.getLogin();} 
					}
				}			
				ctr++;
			}			
			if(ctr == 2)
				break;
		}
		return ctr > 0;		
	}
	
}
