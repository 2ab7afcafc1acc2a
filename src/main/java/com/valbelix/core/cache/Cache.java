package com.valbelix.core.cache;

import java.util.Collection;

 /**
  * Common access to a cache. <br>
  * Two implementations extend this class: Websphere (local or distributed map)
  * and a basic in-memory one (cache lost after redeployment or server restart).
  */
public abstract class Cache {
	
	abstract public boolean isAvailable();
	
	/**
	 * Returns a string whose meaning depends on the implementation; callers should not rely on it
	 * being the previous or the new value.
	 */
	abstract public String put(String key, String value);
	
	abstract public String put(CacheEntryInfo cei);
	
	abstract public boolean containsKey(String key);
	
	abstract public String get(String key);

	abstract public void invalidate(String key);
	
	abstract public void invalidate(String key, boolean wait);
	
	abstract public Collection<String> getDependencyIdsList();
	
	
}
