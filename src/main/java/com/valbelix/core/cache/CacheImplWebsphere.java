/*
 * Delegates each cache operation to a WebSphere DistributedMap looked up by JNDI name when the
 * object is built. Construction proceeds only when AppMain reports the WebSphere server type; a
 * failed lookup is logged and leaves the map null, after which isAvailable is false and every
 * method returns null, false or nothing. getDependencyIdsList reaches the dependency ids through
 * CacheMonitor, using the same JNDI name.
 */
package com.valbelix.core.cache;

import com.activeidea.utils.ws.AppMain;
import com.ibm.websphere.cache.DistributedMap;
import com.ibm.wsspi.cache.CacheMonitor;

import java.util.Collection;
import java.util.Properties;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class CacheImplWebsphere extends Cache {

    private Logger logger = null;
    private DistributedMap dMap = null;
    private String jndiDMap = null;

    public CacheImplWebsphere(Properties props) throws Exception
    {
        logger = AppMain.getInstance().getLogger(CacheImplWebsphere.class);
        if (AppMain.getInstance().getASType() == AppMain.AS_WEBSPHERE) {
            // Default JNDI name, used when cache.impl.distributedmap.jndi is not set.
            jndiDMap = props.getProperty("cache.impl.distributedmap.jndi", "ws/services/cache/ValbelixCache");
            logger.info("Loading CachingImpl with "+jndiDMap+"...");
            try {
                InitialContext ic = new InitialContext();
                // A failed lookup is only logged, so construction still succeeds with an
                // unavailable cache.
                dMap = (DistributedMap)ic.lookup(jndiDMap);
            } catch (Exception e) {
                logger.error("Error loading DistributedMap '"+jndiDMap+"': ", e);
            }

            logger.info("CachingImpl loaded.");
        } else
            throw new Exception("This cache implementation class should be instanciated only within Websphere!");

    }

    public boolean isAvailable()
    {
        if (dMap == null)
            return false;

        return true;
    }

    public String put(String key, String Value)
    {
        if (!isAvailable())
            return null;

        try {
            // Returns the value previously stored under the key, cast to String, not the new
            // value.
            return (String)dMap.put(key, Value);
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
             // Passes the entry's priority, time-to-live, inactivity time and dependency ids
             // through unchanged, with a fixed 1 as the sharing-policy argument.
             return (String)dMap.put(
                     cei.getKey()
                     , cei.getValue()
                     , cei.getPriority()
                     , cei.getTimeToLive()
                     , cei.getInactivityTime()
                     , 1
                     , cei.getDependencyIds()
                     );
        } catch (Exception e) {
            logger.error("Error putting "+cei.getKey()+" in cache: ", e);
            return null;
        }

    }


    public boolean containsKey(String key)
    {
        if (!isAvailable())
            return false;

        
        return dMap.containsKey(key, true);
    }

    public String get(String key)
    {
        if (!isAvailable())
            return null;
        
        // The cast to String fails if another writer stored a non-String value under this key.
        return (String)dMap.get(key);
    }

    public void invalidate(String key)
    {

        if (!isAvailable())
            return;

        logger.info("Invalidating cache for "+key);
        dMap.invalidate(key);

    }

    public void invalidate(String key, boolean wait)
    {
        if (!isAvailable())
            return;

        logger.info("Invalidating cache for "+key+" with wait");
        dMap.invalidate(key, wait);
    }

    public Collection<String> getDependencyIdsList()
    {
        
        if (!isAvailable())
            return null;

        Collection<String> c = null;
        // Looked up by the same JNDI name as the map; yields null when CacheMonitor has no cache
        // under that name.
        com.ibm.wsspi.cache.Cache cache = CacheMonitor.getCache(jndiDMap);
        if (cache != null)
            c = (Collection<String>)cache.getAllDependencyIds();
        return c;
        
    }


}
