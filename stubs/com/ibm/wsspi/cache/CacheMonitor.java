/*
 * Stand-in for WebSphere's cache monitor. WebSphere, the host that holds the caches, is not here:
 * no cache instance is known, so the lookup answers null.
 */
package com.ibm.wsspi.cache;

public class CacheMonitor {

	public static Cache getCache(String name) {
		return null;
	}
}
