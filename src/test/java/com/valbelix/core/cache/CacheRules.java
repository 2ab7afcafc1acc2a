package com.valbelix.core.cache;

/** The test site's cache rules: the pages and components of demo/cache, in group demoGroup. */
public class CacheRules {

	public CacheEntryInfo ceiPgDemoCache() {
		// Pages and components share demoGroup, so one invalidation flushes both.
		return new CacheEntryInfo("page", 5, 60, -1, new String[] { "demoGroup" });
	}

	public CacheEntryInfo ceiCpDemoCache() {
		return new CacheEntryInfo("component", 5, 60, -1, new String[] { "demoGroup" });
	}
}
