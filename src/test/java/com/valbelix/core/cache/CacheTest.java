/*
 * Tests caching at two levels: web tests on demo/cache pages covered by the CacheRules group
 * demoGroup, and direct tests on CacheImplBasic, CacheInt and two other implementations. In
 * CacheEntryInfo the third argument acts as a priority, the fourth as a lifetime where -1 keeps
 * the entry and 0 lets it expire, and the last as the groups. basic builds a basic cache limited
 * to a number of entries.
 */
package com.valbelix.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbelix.WebTest;

import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

/** Page and component cache. */
public class CacheTest extends WebTest {

	@Test
	public void ruledPageIsServedFromCacheUntilItsGroupIsInvalidated() throws Exception {
		HttpResponse<String> first = get("/demo/cache/time.do");
		HttpResponse<String> second = get("/demo/cache/time.do");
		// The second request is answered from the cache, with the same body and the same content
		// type.
		assertEquals(first.body(), second.body());
		assertEquals("text/plain;charset=iso-8859-1", second.headers().firstValue("Content-Type").get().toLowerCase());
		get("/demo/cache/flush/key/demoGroup.do");
		// Flushing the group drops the page, so a fresh body is built.
		assertNotEquals(first.body(), get("/demo/cache/time.do").body());
	}

	@Test
	public void errorsOfCachedPagesAndComponentsReachTheClient() throws Exception {
		HttpResponse<String> missing = get("/demo/cache/nothing.do");
		assertEquals(404, missing.statusCode());
		assertTrue(missing.body(), missing.body().contains("Error 404"));
		String parts = get("/demo/page/parts.do").body();
		// The error of the cached component is shown inside the page.
		assertTrue(parts, parts.contains("not found in lookup/execute component action for URI demo/cache/none"));
	}

	private static CacheImplBasic basic(int maxEntries) throws Exception {
		Properties props = new Properties();
		// The entry limit is the only setting given.
		props.setProperty("cache.basic.maxentries", "" + maxEntries);
		return new CacheImplBasic(props);
	}

	@Test
	public void fullCacheDropsLowPrioritiesFirst() throws Exception {
		CacheImplBasic cache = basic(10);
		for (int i = 0; i < 10; i++) {
			// Keys k0 to k4 get priority 1 and k5 to k9 priority 9, so the eleventh put evicts the
			// low ones: k0 and k4 are gone while k5 stays.
			cache.put(new CacheEntryInfo("k" + i, "v" + i, i < 5 ? 1 : 9, -1, -1, null));
		}
		cache.put(new CacheEntryInfo("new", "v", 9, -1, -1, null));
		assertNull(cache.get("k0"));
		assertNull(cache.get("k4"));
		assertEquals("v5", cache.get("k5"));
		assertEquals("v", cache.get("new"));
	}

	@Test
	public void expiredEntryIsGone() throws Exception {
		CacheImplBasic cache = basic(10);
		cache.put(new CacheEntryInfo("old", "v", 1, 0, -1, null));
		cache.put(new CacheEntryInfo("kept", "v", 1, -1, -1, null));
		// Two seconds so the zero lifetime has surely passed.
		Thread.sleep(2000);
		assertFalse(cache.containsKey("old"));
		assertTrue(cache.containsKey("kept"));
	}

	@Test
	public void groupsAllAndCommands() throws Exception {
		CacheImplBasic cache = basic(10);
		cache.put(new CacheEntryInfo("a", "1", 1, -1, -1, new String[] { "g1", "g2" }));
		cache.put(new CacheEntryInfo("b", "2", 1, -1, -1, new String[] { "g2" }));
		cache.put("c", "3");
		// Special keys act as commands: _cib_listGroupKeys_:g2 lists the group's keys one per
		// line, and _cib_stats counts 3 entries in 2 groups, c having no group.
		assertTrue(cache.get("_cib_listGroupKeys_:g2").contains("a\nb\n"));
		assertEquals("Stats:\nNumber of entries: 3\nNumber of groups: 2\n", cache.get("_cib_stats"));
		cache.invalidate("g1");
		assertNull(cache.get("a"));
		assertEquals("2", cache.get("b"));
		// A plain key removes only that entry, and ALL clears the entries and the group list.
		cache.invalidate("c");
		assertNull(cache.get("c"));
		cache.invalidate("ALL");
		assertNull(cache.get("b"));
		assertTrue(cache.getDependencyIdsList().isEmpty());
	}

	@Test
	public void timetagAndInactiveCache() throws Exception {
		Properties props = new Properties();
		props.setProperty("cache.impl.class", CacheImplBasic.class.getName());
		// cache.timetag wraps each value with a leading time comment.
		props.setProperty("cache.timetag", "1");
		CacheInt cache = new CacheInt(props);
		cache.put("k", "v");
		assertTrue(cache.get("k").matches("<!--cache time:[0-9]+-->v"));
		props.setProperty("cache.isactive", "0");
		// With cache.isactive=0 the cache reports itself unavailable.
		assertFalse(new CacheInt(props).isAvailable());
	}

	@Test
	public void websphereImplementationRunsOnlyInWebsphere() throws Exception {
		try {
			// The constructor throws when not running inside Websphere.
			new CacheImplWebsphere(new Properties());
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("only within Websphere"));
		}
	}

	@Test
	public void terracottaImplementationKeepsAndInvalidatesGroups() throws Exception {
		CacheImplTerracotta cache = new CacheImplTerracotta(new Properties());
		cache.put(new CacheEntryInfo("one", "1", 1, 60, -1, new String[] { "DEP:g" }));
		cache.put(new CacheEntryInfo("two", "2", 1, 60, -1, new String[] { "DEP:g", "DEP:h" }));
		assertEquals("1", cache.getCacheEntryInfoValue("one"));
		cache.invalidate("DEP:g");
		assertFalse(cache.containsKey("one"));
		assertEquals("2", cache.getCacheEntryInfoValue("two"));
		// The group itself is stored under its own key, and invalidating removes that entry as
		// well.
		assertFalse(cache.containsKey("DEP:g"));
	}

	/** A group entry that holds no key set makes put and invalidate fail; another thread still gets its lock after. */
	@Test
	public void terracottaFailuresReleaseTheGroupLock() throws Exception {
		Properties props = new Properties();
		// A short lock timeout keeps the other thread's wait brief.
		props.setProperty("cache.impl.terracotta.locktimeout", "500");
		CacheImplTerracotta cache = new CacheImplTerracotta(props);
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			cache.put("DEP:p", "no key set");
			// The group key holds a String instead of a key set, so this put fails and returns
			// null.
			assertNull(cache.put(new CacheEntryInfo("p1", "1", 1, 60, -1, new String[] { "DEP:p" })));
			cache.put("DEP:p", new HashSet<String>());
			// With a valid empty set back, another thread's put into the same group succeeds and
			// returns its key, so the failed put released the group lock.
			assertEquals("p2", other.submit(() -> cache.put(new CacheEntryInfo("p2", "2", 1, 60, -1, new String[] { "DEP:p" }))).get());
			cache.put("DEP:i", "no key set");
			// The same check for invalidate on a broken group entry.
			cache.invalidate("DEP:i");
			cache.put("DEP:i", new HashSet<String>());
			assertEquals("i1", other.submit(() -> cache.put(new CacheEntryInfo("i1", "1", 1, 60, -1, new String[] { "DEP:i" }))).get());
		} finally {
			// Stops the worker thread even when an assertion fails.
			other.shutdown();
		}
	}
}
