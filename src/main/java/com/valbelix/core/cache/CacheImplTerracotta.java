/*
 * Stores entries in a named Ehcache cache and keeps grouping inside that same cache: each
 * dependency id is itself a key whose value is the HashSet of entry keys that listed it.
 * put(CacheEntryInfo) stores the entry with its time-to-live and idle time, then adds its key to
 * each dependency set under a write lock on that id. invalidate of a key starting with the
 * configured prefix walks that set, removing or detaching each member, then deletes the set. Locks
 * come from the cache itself when it is Terracotta clustered and from a local striped lock
 * otherwise, and are acquired through acquireLockForKey with the configured timeout.
 */
package com.valbelix.core.cache;

import com.activeidea.utils.ws.AppMain;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.concurrent.CacheLockProvider;
import net.sf.ehcache.concurrent.LockType;
import net.sf.ehcache.concurrent.StripedReadWriteLockSync;
import net.sf.ehcache.concurrent.Sync;
import net.sf.ehcache.constructs.blocking.LockTimeoutException;

import org.apache.log4j.Logger;

public class CacheImplTerracotta {

    /**
     * Read from cache.impl.terracotta.dependencyprefix, default DEP:. put registers sets under
     * whatever ids an entry carries, but invalidate treats a key as a set only when it starts with
     * this prefix, so dependency ids need it to be invalidated as groups.
     */
    private String DEPENDENCY_ID_PREFIX;
    private CacheManager ehMgr;
    private net.sf.ehcache.Cache cache;
    private Logger logger;
    private String cacheName;
    private CacheLockProvider cacheLockProvider;
    private int lockTimeout;
    
    CacheImplTerracotta(Properties properties) throws Exception
    {
        
        try {

            cacheName = properties.getProperty("cache.impl.terracotta.cachename", "testCache");
            ehMgr = CacheManager.getInstance();
            // getCache returns null for an unconfigured name; the configuration call below then
            // throws inside the try and construction fails with the wrapped exception.
            cache = ehMgr.getCache(cacheName);
            
            DEPENDENCY_ID_PREFIX = properties.getProperty("cache.impl.terracotta.dependencyprefix","DEP:");
            logger = AppMain.getInstance().getLogger(CacheImplTerracotta.class);

            if (cache.getCacheConfiguration().isTerracottaClustered()) {
                
                // A clustered cache supplies its own lock provider through its internal context,
                // so the locks apply across the cluster.
                cacheLockProvider = (CacheLockProvider) cache.getInternalContext();
                
            } else {
                
                cacheLockProvider = new StripedReadWriteLockSync();
                
            }

            // In milliseconds; zero or below makes acquireLockForKey wait without limit, and a
            // non-numeric value makes parseInt throw and construction fail.
            lockTimeout = Integer.parseInt(properties.getProperty("cache.impl.terracotta.locktimeout", "30000"));

        } catch(Exception e) {
            
            throw new Exception("Error occured while configuring Terracotta cache", e);
        
        }
    }

    public boolean isAvailable()
    {
        if (cache == null)
            return false;

        return true;
    }

    /**
     * Returns the key on success rather than a previous value, and sets no expiry, so the cache's
     * configured defaults apply.
     */
    public String put(String key, String value) 
    {
        if (!isAvailable())
            return null;

        try {

            Element ehElm = new Element(key, value);
            cache.put(ehElm);
            return key;

        } catch (Exception e) {

            logger.error("Error putting "+key+" in cache: ", e);
            return null;

        }
    }
    
    
    /**
     * Used for dependency sets: the set object itself becomes the element value.
     */
    public String put(String key, Set<String> value) 
    {
        if (!isAvailable())
            return null;

        try {

            Element ehElm = new Element(key, value);
            cache.put(ehElm);
            return key;

        } catch (Exception e) {

            logger.error("Error putting "+key+" in cache: ", e);
            return null;

        }
    }

    public String put(CacheEntryInfo cei)
    {
        if (!isAvailable())
            return null;
        
        try {
            
            Element element = new Element(cei.getKey(), cei);
            
            // Only positive values are applied; -1 and 0 leave the element with the cache's
            // configured expiry.
            if(cei.getTimeToLive() > 0) {
                
                element.setTimeToLive(cei.getTimeToLive());
            
            }
            
            if(cei.getInactivityTime() > 0) {
                
                element.setTimeToIdle(cei.getInactivityTime());
            
            }
            
            // The entry is stored before its dependency ids are registered, so if a lock times out
            // below, the entry stays cached while the method logs the error and returns null.
            cache.put(element); //### Add element to cache
            
            String[] dependencyIds = cei.getDependencyIds();

            if(dependencyIds != null) {
                
                for(int i = 0; i < dependencyIds.length; i++) {

                    if(dependencyIds[i]!=null) {

                        addToDependencyIdSet(dependencyIds[i], cei.getKey());

                    }

                }

            }
            
            return cei.getKey();
        
        } catch (Exception e) {
            
            logger.error("Error putting "+cei.getKey()+" in cache: ", e);
            return null;
        
        }
   
    }

    public boolean containsKey(String key)
    {
        if (!isAvailable())
            return false;

        // isKeyInCache does not check expiry, so an expired key can still report true until it is
        // read, and get may then return null.
        return cache.isKeyInCache(key);
    }
    
    /**
     * Reads the set, adds the key and puts the set back while holding a write lock on the
     * dependency id, so concurrent puts naming the same id do not lose each other's keys. If the
     * id expires between containsKey and get, get returns null and the key is not recorded.
     */
    private void addToDependencyIdSet(String dependencyId, String key) throws Exception {

        Sync lock = getLockForKey(dependencyId);
        // Acquired outside the try, so a timeout throws before there is anything to unlock.
        acquireLockForKey(dependencyId, lock, LockType.WRITE);

        try {
            if (containsKey(dependencyId)) {

                // A value under a dependency id that is not a HashSet makes this cast throw
                // ClassCastException, which reaches the catch in put.
                HashSet<String> dependencyIdSet = (HashSet<String>)get(dependencyId);
        
                if (dependencyIdSet != null) {
                
                    dependencyIdSet.add(key);
                    put(dependencyId, dependencyIdSet);

                }
        
            } else {
            
                HashSet<String> dependencyIdSet = new HashSet<String>();
                dependencyIdSet.add(key);
                put(dependencyId, dependencyIdSet);
        
            }
        
        } finally {
            // released whatever happened under the lock
            lock.unlock(LockType.WRITE);
        }
   
    }
    
    /**
     * Returns the raw element value: a CacheEntryInfo for entries, a HashSet for dependency ids,
     * or a String from put(String, String).
     */
    public Object get(String key) {

        if (!isAvailable())
            return null;

        Object value = null;
        Element element = cache.get(key);

        if (element != null) {

            value = element.getValue();

        }

        return value;

    }

    /**
     * Returns null unless the element holds a CacheEntryInfo, so plain strings and dependency sets
     * read as absent here.
     */
    public String getCacheEntryInfoValue(String key) {

        if (!isAvailable())
            return null;

        String value = null;
        Element element = cache.get(key);

        if(element != null && element.getValue() != null && element.getValue() instanceof CacheEntryInfo) {
            
            value = ((CacheEntryInfo)element.getValue()).getValue();
        
        }

        return value;

    }

    public void invalidate(String key)
    {
        
        try {
            
            if (!isAvailable()) {

                return;
            
            }

            logger.info("Invalidating cache for " + key);

            if(containsKey(key)) {

                // Only prefixed keys are handled as dependency sets, and their value is expected
                // to be the HashSet built by addToDependencyIdSet.
                if (key.startsWith(DEPENDENCY_ID_PREFIX)) {

                    Sync lock = getLockForKey(key);
                    acquireLockForKey(key, lock, LockType.WRITE);

                    try {
                        HashSet<String> elementKeys = (HashSet<String>) get(key);
                    
                        Iterator<String> it = elementKeys.iterator();
                    
                        while (it.hasNext()) {
                        
                            String elementKey = it.next();
                        
                            if(containsKey(elementKey)) {

                                Object cacheElement = cache.get(elementKey);
                                Object cacheValue = null;

                                if(cacheElement != null) {

                                   cacheValue = cache.get(elementKey).getValue();

                                }

                                if(cacheValue != null && cacheValue instanceof CacheEntryInfo) {
                                
                                    CacheEntryInfo cacheEntryInfo = (CacheEntryInfo) cacheValue;
                                
                                    if (cacheEntryInfo.getDependencyIds()!=null) {
                                    
                                        // An entry that depends on this id alone is deleted; one
                                        // with several ids loses this id and is stored again.
                                        if (cacheEntryInfo.getDependencyIds().length == 1) {
                                        
                                            cache.remove(elementKey);
                                        
                                        } else if (cacheEntryInfo.getDependencyIds().length > 1) {
                                        
                                            cacheEntryInfo.removeDependencyId(key);
                                            // Re-putting builds a new element, so the entry's
                                            // time-to-live starts over, and it re-adds the key to
                                            // each remaining dependency set, taking their write
                                            // locks while this one is still held.
                                            put(cacheEntryInfo);
                                    
                                        }
                                
                                    }
                                
                                }
                            
                            }
                        
                        }

                        // The set itself goes last, after every member has been handled.
                        cache.remove(key);
                    } finally {
                        lock.unlock(LockType.WRITE);
                    }

                } else {

                    cache.remove(key);

                }

            } else {

                cache.remove(key);

            }

        
        } catch(Exception e) {

            // Failures, including lock timeouts, are logged as errors; callers are not told.
            logger.error("Error occured while invalidating cache for " + key, e);

        }

    }

    /**
     * Returns the lock corresponding to a given key. When the cache is Terracotta clustered, the lock comes from the
     * cache's internal context and applies across the cluster; otherwise it is a striped read/write lock.
     */
    protected Sync getLockForKey(Object key) {
        
        return cacheLockProvider.getSyncForKey(key);
    
    }
    
    /**
     * Acquires a lock of the given type on the given {@link Sync} object. The lock acquisition will block on the {@link Sync} for the timeoutMillis
     * specified. An exception is thrown if the lock fails to be acquired within the time specified by timeoutMillis.
     * 
     * @param key with which this lock was associated. This parameter is used for reporting purposes.
     * @param lock on which the given LockType ie READ / WRITE, should be obtained with the given timeoutMillis.
     * @param lockType specifies the type of lock to be obtained
     */
    private void acquireLockForKey(Object key, Sync lock, LockType lockType) {
        
        int timeoutMillis = lockTimeout;
        
        // A timeout of zero or less skips tryLock and waits for the lock without limit.
        if (timeoutMillis > 0) {
        
            try {
            
                boolean acquired = lock.tryLock(lockType, timeoutMillis);
                
                if (!acquired) {
                    
                    StringBuilder message = new StringBuilder("Lock timeout. Waited more than ").append(timeoutMillis)
                            .append("ms to acquire lock for key ").append(key)
                            .append(" on cache:").append(cache.getName());
                    
                    throw new LockTimeoutException(message.toString());
                
                }
            
            } catch (InterruptedException e) {
                
                throw new LockTimeoutException("Got interrupted while trying to acquire lock for key " + key, e);
            
            }
        
        } else {
            
            lock.lock(lockType);
        
        }
    
    }

    /**
     * Returns only keys of unexpired elements, and these include dependency-id keys as well as
     * entry keys.
     */
    public List<String> getAllKeys() {

        return cache.getKeysWithExpiryCheck();
    }

}
