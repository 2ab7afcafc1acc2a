/*
 * Inserts, in one transaction, the rows the web tests rely on: three URI rules over the secured
 * demo module, one authorization giving the manager profile READ on ADMIN, user 1 as manager, user
 * 2 as guest, and one French string. WebTest.startApp calls load once, after the server has
 * started.
 */
package com.valbelix;

import com.valbelix.core.mls.hdata.Mlss;
import com.valbelix.core.security.AcxProfileauthorization;
import com.valbelix.core.security.AcxUriauthorization;
import com.valbelix.core.security.AcxUserprofile;

/**
 * The rows that the access control and the strings read once, at their first use.
 */
public class Seed {

	static void load() throws Exception {
		WebTest.inTransaction(s -> {
			// The three rules share resource ADMIN and differ by right (READ, NOCHECK, UPDATE);
			// manager is granted only READ, so the strict path tells a manager apart from a fuller
			// right.
			s.persist(rule("demo/secure", "ADMIN", "READ"));
			s.persist(rule("demo/secure/open", "ADMIN", "NOCHECK"));
			s.persist(rule("demo/secure/strict", "ADMIN", "UPDATE"));
			AcxProfileauthorization pa = new AcxProfileauthorization();
			pa.setProfile("manager");
			pa.setRessource("ADMIN");
			pa.setRight("READ");
			s.persist(pa);
			s.persist(userProfile(1, "manager"));
			// The guest profile has no authorization row, so it is granted no right here.
			s.persist(userProfile(2, "guest"));
			Mlss bye = new Mlss();
			bye.setLg("FR");
			bye.setPage("DEFAULT_PAGE.demo");
			bye.setId("bye");
			bye.setVal("Au revoir");
			s.persist(bye);
			return null;
		});
	}

	private static AcxUriauthorization rule(String uri, String ressource, String right) {
		AcxUriauthorization ua = new AcxUriauthorization();
		ua.setUri(uri);
		ua.setRessource(ressource);
		ua.setRight(right);
		// Every rule names the same login page and access-denied page, both served by
		// DemoLoginActions.
		ua.setLoginpage("demo/login/form");
		ua.setAccessDeniedPage("demo/login/denied");
		return ua;
	}

	private static AcxUserprofile userProfile(int userid, String profile) {
		AcxUserprofile up = new AcxUserprofile();
		up.setAdminuserid(userid);
		up.setProfile(profile);
		return up;
	}
}
