/*
 * Looks up the current URL mapping for an internal URL and discriminant through a Hibernate
 * session.
 */
package com.valbelix.core.mlrs;

import com.valbelix.core.exception.WaFatalHibernateException;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class MlrsUrlManager {

	/**
	 * Returns the first row whose urlInternal, discriminant and current flag match, or null when
	 * none does; the query sets no order, so which of several matches comes back is not fixed.
	 */
	public static MlrsUrl loadCurrentByUrlInternal(Session hSession, String urlInternal, String discriminant) throws WaFatalHibernateException {
		List<MlrsUrl> myReturnList = hSession.createCriteria(MlrsUrl.class)
				.add(Restrictions.eq("urlInternal", urlInternal))
				.add(Restrictions.eq("isCurrenturl", true))
				.add(Restrictions.eq("discriminant", discriminant))
				.list();

		return myReturnList.size() > 0 ? myReturnList.get(0) : null;

	}

}
