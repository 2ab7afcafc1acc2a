/*
 * Runs request dispatch end to end: action templates inside the root layout, actions with no
 * template or none, forwards, redirects, halts, error pages, and transactions around actions. One
 * test calls both filters directly with a proxy request to check the empty module and action
 * checks. Another posts XML to a REST action.
 */
package com.valbelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbelix.WebTest;
import com.valbelix.core.controller.ActionFilter;
import com.valbelix.core.controller.SecurityFilter;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** Page dispatch, REST actions. */
public class PageTest extends WebTest {

	@Test
	public void actionTemplateShowsInsideLayout() throws Exception {
		HttpResponse<String> r = get("/demo/page/show/name/ann.do");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<title>Root</title>"));
		// The layout gives the title Root and the action template fills the paragraph, with the
		// name also shown cut.
		assertTrue(r.body(), r.body().contains("<p>show ann before after Ann an...</p>"));
		// The name can come from the path segment /name/ann or from a query parameter.
		assertTrue(get("/demo/page/show.do?name=bob").body().contains("show bob"));
		assertTrue(get("/demo/page/renamed.do").body().contains("show renamed"));
	}

	@Test
	public void noTemplateAndNone() throws Exception {
		String bare = get("/demo/page/bare.do").body();
		assertTrue(bare, bare.contains("<title>Root</title>"));
		// The page gets the layout but no action template.
		assertFalse(bare.contains("show"));
		// silent writes its own body with no layout at all.
		assertEquals("silent 3", get("/demo/page/silent/n/3.do").body());
	}

	@Test
	public void forwardAndRedirects() throws Exception {
		assertTrue(get("/demo/page/go/name/fwd.do").body().contains("show fwd"));
		HttpResponse<String> away = get("/demo/page/away.do");
		assertEquals(302, away.statusCode());
		// The relative redirect ends in the internal path, while the absolute one is sent as
		// given.
		assertTrue(away.headers().firstValue("Location").get().endsWith("/demo/page/show/name/away.do"));
		assertEquals("http://example.org/out", get("/demo/page/out.do").headers().firstValue("Location").get());
		HttpResponse<String> halted = get("/demo/page/halt.do");
		assertEquals(200, halted.statusCode());
		// A halted action ends with 200 and only what it wrote itself.
		assertEquals("halted", halted.body());
	}

	@Test
	public void throwingActionGives500Page() throws Exception {
		HttpResponse<String> r = get("/demo/page/boom.do");
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("Error 500"));
	}

	@Test
	public void forwardErrorSendsOnlyTheErrorPage() throws Exception {
		HttpResponse<String> r = get("/demo/page/gone.do");
		assertEquals(410, r.statusCode());
		assertTrue(r.body(), r.body().contains("Error 410"));
		// the error page is sent before the action ends
		for (int i = 0; i < 100 && session().getAttribute("postExecuted") == null; i++) {
			Thread.sleep(20);
		}
		assertEquals("gone", session().getAttribute("postExecuted"));
	}

	@Test
	public void transactionCommitsRollsBackAndCommitsOnStop() throws Exception {
		// ok commits, fail throws and rolls back with a 500, and stop redirects yet still commits,
		// so the counts below are 1, 0 and 1.
		assertEquals("saved", get("/demo/page/save/mode/ok.do").body());
		assertEquals(500, get("/demo/page/save/mode/fail.do").statusCode());
		assertEquals(302, get("/demo/page/save/mode/stop.do").statusCode());
		assertEquals("1", get("/demo/page/count/mode/ok.do").body());
		assertEquals("0", get("/demo/page/count/mode/fail.do").body());
		assertEquals("1", get("/demo/page/count/mode/stop.do").body());
	}

	@Test
	public void emptyModuleOrActionIsRefused() throws Exception {
		// Both filters must refuse an empty module or action.
		for (Filter filter : new Filter[] { new ActionFilter(), new SecurityFilter() }) {
			assertRefused(filter, "", "show", "Module name cannot be null");
			assertRefused(filter, "page", "", "Action name cannot be null");
		}
	}

	private void assertRefused(Filter filter, String module, String action, String message) throws Exception {
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("site", "demo");
		attributes.put("module", module);
		attributes.put("action", action);
		// The proxy answers getAttribute from the map and null for every other call, so the filter
		// has to throw before it uses the null response or chain.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> "getAttribute".equals(m.getName()) ? attributes.get(a[0]) : null);
		try {
			filter.doFilter(req, null, null);
			fail();
		} catch (ServletException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void restActionReadsAndAnswersXml() throws Exception {
		HttpResponse<String> r = send(HttpRequest.newBuilder(URI.create(base + "/demo/rest/echo.do"))
				.POST(HttpRequest.BodyPublishers.ofString("<list><string>ping</string></list>")));
		assertTrue(r.headers().firstValue("Content-Type").get().startsWith("text/xml"));
		// The XML body is read as a list of strings, the action adds pong, and the answer is
		// indented by two spaces.
		assertEquals("<list>\n  <string>ping</string>\n  <string>pong</string>\n</list>", r.body());
	}
}
