/*
 * Drives culture handling through HTTP requests and reads the resulting Culture object back from
 * the server session. Each test makes a request before calling culture(), because the helper reads
 * a session attribute that a request sets. The clt and lg parameters change the culture only to
 * values the culture.* settings allow. The choice is written to the demo_clt site cookie, and that
 * cookie restores the culture when a new session starts.
 */
package com.valbelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbelix.WebTest;
import com.valbelix.core.tools.Culture;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.URI;
import java.net.http.HttpRequest;

import org.junit.Test;

/** Culture: clt, lg and cty within the culture.* settings, kept in the site cookie. */
public class CultureTest extends WebTest {

	/**
	 * Reads the culture the server keeps under the session attribute "culture".
	 */
	private String culture() {
		return ((Culture) session().getAttribute("culture")).getCulture();
	}

	@Test
	public void parametersChangeCultureWithinSettings() throws Exception {
		get("/demo/page/silent.do");
		assertEquals("BE_fr", culture());
		// Changing only the language keeps the country: BE_fr with lg=nl becomes BE_nl, and the
		// new value comes back in the site cookie.
		String cookie = get("/demo/page/silent.do?lg=nl").headers().firstValue("Set-Cookie").get();
		assertTrue(cookie, cookie.startsWith("demo_clt=BE_nl"));
		assertEquals("BE_nl", culture());
		get("/demo/page/silent.do?lg=en");
		// lg=en is outside the settings, so BE_nl stays.
		assertEquals("BE_nl", culture());
		get("/demo/page/silent.do?clt=FR_fr");
		assertEquals("FR_fr", culture());
		get("/demo/page/silent.do?clt=FR_nl");
		// FR_nl is refused the same way, so FR_fr set just before stays.
		assertEquals("FR_fr", culture());
	}

	@Test
	public void siteCookieIsSentBackFromEveryFolder() throws Exception {
		get("/demo/page/silent.do?lg=nl");
		CookieStore cookies = ((CookieManager) client.cookieHandler().get()).getCookieStore();
		// Dropping only the session cookie forces a new session, so the culture seen under
		// /demo/admin can come only from the demo_clt cookie.
		cookies.remove(null, cookies.getCookies().stream().filter(c -> c.getName().equals("JSESSIONID")).findFirst().get());
		get("/demo/admin/home.do");
		assertEquals("BE_nl", culture());
	}

	@Test
	public void newSessionTakesCultureFromSiteCookie() throws Exception {
		// A request that carries nothing but the site cookie, so the new session has no other
		// source for its culture.
		send(HttpRequest.newBuilder(URI.create(base + "/demo/page/silent.do")).header("Cookie", "demo_clt=BE_nl"));
		assertEquals("BE_nl", culture());
	}
}
