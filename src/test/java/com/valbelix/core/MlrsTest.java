/*
 * Tests URL rewriting with the mlrs settings switched on around each test. activate enables
 * rewriting for demo/page/show, and deactivate resets the shared settings so later tests see
 * rewriting off again. The links page rewrites the show link to a slug and stores the mapping, and
 * the external URL then runs the internal action. Stored rows also drive 301 redirects from
 * internal and outdated URLs.
 */
package com.valbelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbelix.WebTest;
import com.valbelix.core.mlrs.MlrsUrl;
import com.valbelix.core.mlrs.MlrsUrlManager;
import com.valbelix.core.mlrs.MlrsUrlUtils;

import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Links and URL rewriting. */
public class MlrsTest extends WebTest {

	@Before
	public void activate() {
		config().setProperty("mlrs.isactive", "1");
		config().setProperty("mlrs.uri.demo.page.show", "1");
	}

	@After
	public void deactivate() {
		config().setProperty("mlrs.isactive", "0");
		config().remove("mlrs.uri.demo.page.show");
	}

	@Test
	public void linksAreRewrittenSavedAndServed() throws Exception {
		String body = get("/demo/page/links.do").body();
		// The show link for "Velo Rouge" becomes a slug, while links to actions that are not
		// enabled keep their internal form.
		assertTrue(body, body.contains("[/produits/velo-rouge.do]"));
		assertTrue(body, body.contains("[<a href=\"/demo/page/silent/n/1.do\" target=\"_blank\">go</a>]"));
		assertTrue(body, body.matches("(?s).*\\[/demo/page/silent/back/-?[0-9]+\\.do\\].*"));
		// The mapping from the internal URL to the slug is stored with an empty discriminant.
		MlrsUrl saved = committed(s -> MlrsUrlManager.loadCurrentByUrlInternal(s, "/demo/page/show/name/Velo Rouge.do", ""));
		assertEquals("/produits/velo-rouge.do", saved.getUrlExternal());

		// the external URL runs the internal one, also once the cache is cleared
		assertTrue(get("/produits/velo-rouge.do").body().contains("show Velo Rouge"));
		get("/demo/page/silent.do?_reloadmlrs=1");
		assertTrue(get("/produits/velo-rouge.do").body().contains("show Velo Rouge"));
	}

	@Test
	public void internalAndOldUrlsAnswer301() throws Exception {
		inTransaction(s -> {
			// Two rows for the same internal URL: the current external URL and an outdated one.
			s.persist(url("/produits/bike.do", true));
			s.persist(url("/old/bike.do", false));
			return null;
		});
		HttpResponse<String> internal = get("/demo/page/show/name/bike.do?x=1");
		assertEquals(301, internal.statusCode());
		// The internal URL redirects to the current external one, and the query string is kept.
		assertEquals("/produits/bike.do?x=1", internal.headers().firstValue("Location").get());
		HttpResponse<String> old = get("/old/bike.do");
		assertEquals(301, old.statusCode());
		// The outdated external URL redirects to the current one.
		assertEquals("/produits/bike.do", old.headers().firstValue("Location").get());
		// A page without any mapping still answers normally.
		assertEquals(200, get("/demo/page/silent.do").statusCode());
	}

	private static MlrsUrl url(String external, boolean current) {
		MlrsUrl url = new MlrsUrl();
		url.setUrlInternal("/demo/page/show/name/bike.do");
		url.setUrlExternal(external);
		url.setDiscriminant("");
		url.setIsCurrenturl(current);
		return url;
	}

	@Test
	public void formatMakesSlug() throws Exception {
		// Markup goes, accents are dropped, letters are lowered and runs of other characters
		// become one hyphen, with none at the end: "L'<b>été</b> à Noël, c'est 2 !" gives
		// "l-ete-a-noel-c-est-2".
		assertEquals("l-ete-a-noel-c-est-2", MlrsUrlUtils.format("L'<b>été</b> à Noël, c'est 2 !"));
		// An internal URL with no row gives null.
		assertNull(inTransaction(s -> MlrsUrlManager.loadCurrentByUrlInternal(s, "/none.do", "")));
	}
}
