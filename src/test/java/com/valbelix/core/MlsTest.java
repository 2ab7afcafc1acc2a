/*
 * Tests multi-language strings stored as Mlss rows keyed by language, page and id. count builds a
 * query, run in a transaction, that shows whether a string was stored. A string the tag cannot
 * find is stored for the page, while one answered by the site default leaves no row.
 */
package com.valbelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbelix.WebTest;
import com.valbelix.core.mls.MLSS;
import com.valbelix.core.mls.hdata.Mlss;

import org.junit.Test;

/** Multi-language strings. */
public class MlsTest extends WebTest {

	/**
	 * Counts the FR rows for one page and id; the query result is a Long.
	 */
	private static Work<Long> count(String page, String id) {
		return s -> (Long) s.createQuery("select count(m) from Mlss m where m.lg = 'FR' and m.page = :page and m.id = :id")
				.setString("page", page).setString("id", id).uniqueResult();
	}

	@Test
	public void tagPrintsStoresAndFallsBackToSiteDefault() throws Exception {
		String body = get("/demo/page/mls.do").body();
		assertTrue(body, body.contains("[Bonjour Bob][Au revoir][Au revoir]"));
		assertEquals(1, (long) committed(count("demo/page/mlsSuccess.jsp", "hello")));
		assertEquals(0, (long) inTransaction(count("demo/page/mlsSuccess.jsp", "bye")));
	}

	@Test
	public void missingStringIsStoredEvenWhenAValueLooksLikeItsKey() throws Exception {
		inTransaction(s -> {
			Mlss mlss = new Mlss();
			mlss.setLg("FR");
			mlss.setPage("p1");
			mlss.setId("other");
			// The value has the shape of the key of the missing string below, and must not be
			// taken for it.
			mlss.setVal("FR.-.p2.-.missing");
			s.persist(mlss);
			return null;
		});
		// Reloads the strings from the database so the new row is known.
		MLSS.getInstance().dbLoad();
		assertEquals("défaut", inTransaction(s -> MLSS.getInstance().getStr("fr", "p2", "missing", "défaut")));
		// getStr returned the default and stored exactly one row for p2/missing.
		assertEquals(1, (long) inTransaction(count("p2", "missing")));
	}
}
