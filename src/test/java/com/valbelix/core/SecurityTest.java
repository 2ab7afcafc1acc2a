/*
 * Checks access control through the demo login action, where login/as/id/N makes user N the
 * session user for later requests. A secured URI without a user runs the login page and keeps the
 * URI in backURIAction_demo. User rights choose between the page and DENIED, and the authenticate
 * flag is resolved across levels. Requests on URIs that have a rule write AcxLog rows.
 */
package com.valbelix.core;

import static org.junit.Assert.assertEquals;

import com.valbelix.WebTest;
import com.valbelix.core.security.AcxLog;

import java.util.List;

import org.junit.Test;

/** Access control, access log. */
public class SecurityTest extends WebTest {

	@Test
	public void securedUriWithoutUserRunsLoginAndKeepsUri() throws Exception {
		// The login page runs in place of the secured one and shows the URI it came from.
		assertEquals("LOGIN demo/secure/home", get("/demo/secure/home.do").body());
		assertEquals("demo/secure/home", session().getAttribute("backURIAction_demo"));
	}

	@Test
	public void rightsDecideBetweenPageAndDenied() throws Exception {
		// User 2 lacks the right for home; user 1 has it there but not for strict.
		assertEquals("OK", get("/demo/login/as/id/2.do").body());
		assertEquals("DENIED", get("/demo/secure/home.do").body());
		assertEquals("OK", get("/demo/login/as/id/1.do").body());
		assertEquals("HOME true false true", get("/demo/secure/home.do").body());
		assertEquals("DENIED", get("/demo/secure/strict.do").body());
	}

	@Test
	public void mostSpecificRuleDecidesIfSecured() throws Exception {
		assertEquals("OPEN", get("/demo/secure/open.do").body());
	}

	@Test
	public void authenticateFlagsFromMostToLeastSpecific() throws Exception {
		assertEquals("true", get("/demo/page/auth.do").body());
		// Each request sets the flag at one level, root to action, and the value printed is the
		// one given, down to the action level.
		assertEquals("false", get("/demo/page/auth/level/root/value/false.do").body());
		assertEquals("true", get("/demo/page/auth/level/site/value/true.do").body());
		assertEquals("false", get("/demo/page/auth/level/module/value/false.do").body());
		assertEquals("true", get("/demo/page/auth/level/action/value/true.do").body());
	}

	@Test
	public void requestsToRuledUrisAreLogged() throws Exception {
		get("/demo/login/as/id/1.do");
		get("/demo/secure/home.do?x=1");
		List<AcxLog> logs = inTransaction(s -> s.createQuery("select l from AcxLog l where l.uri = :uri and l.userid = 1")
				.setString("uri", "demo/secure/home").list());
		// Takes the last matching row, because earlier requests may have logged the same URI for
		// user 1.
		AcxLog log = logs.get(logs.size() - 1);
		assertEquals("user1", log.getLogin());
		assertEquals("ADMIN", log.getRessource());
		assertEquals("READ", log.getRight());
		assertEquals("127.0.0.1", log.getIp());
		// The login URIs have no rule, so they write no row.
		assertEquals(0L, (long) inTransaction(s -> s.createQuery("select count(l) from AcxLog l where l.uri like 'demo/login%'").uniqueResult()));
	}
}
