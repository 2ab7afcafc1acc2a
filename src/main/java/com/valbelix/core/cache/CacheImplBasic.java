/*
 * Keeps cache entries in memory in a Hashtable keyed by entry key, with a second Hashtable mapping
 * each dependency id (group) to the list of keys that named it. put first trims the map through
 * makeFreeSpace once maxEntries is reached, then stores the entry and moves its key from the old
 * entry's groups to the new one's. get and containsKey drop entries whose time-to-live has passed
 * when they are read, and invalidate removes a key and also the whole group of that name. Keys
 * starting with the command prefix are answered with text reports instead of cached values, and
 * the group helpers, command and the clear-all path all share the instance monitor.
 */
package com.valbelix.core.cache;

import com.activeidea.utils.StringTools;
import com.activeidea.utils.ws.AppMain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CacheImplBasic extends Cache {

    private Logger logger = null;
    private Hashtable dMap = null;
    private String jndiDMap = null;
    /**
     * Replaced in the constructor by the cache.basic.maxentries property, with 200 passed as the
     * default.
     */
    private int maxEntries = 200;
    /**
     * Maps a group name to an ArrayList of entry keys; a group stays here even after its list
     * empties, until invalidateGroup or invalidate of ALL removes it.
     */
    private Hashtable htGroups = null;
    /**
     * Keys starting with this prefix are handed to command() by get before the map is consulted.
     */
    private String CMD_PREFIX = "_cib_";
    public String CMD_STATS = CMD_PREFIX + "stats";
    public String CMD_LISTGROUPS = CMD_PREFIX + "listGroups";
    public String CMD_LISTGROUPKEYS = CMD_PREFIX + "listGroupKeys_";


    public CacheImplBasic(Properties props) throws Exception
    {
        logger = AppMain.getInstance().getLogger(CacheImplWebsphere.class);
        this.dMap = new Hashtable();
        this.maxEntries = StringTools.toInt(props.getProperty("cache.basic.maxentries", ""+maxEntries), maxEntries);
        this.htGroups = new Hashtable();
    }

   public boolean isAvailable()
    {
        if (dMap == null)
            return false;

        return true;
    }

    public String put(String key, CacheEntryInfo cei)
    {
        if (!isAvailable())
            return null;

        synchronized(this) {
            // Only the size check and trim hold the monitor; the insert below runs after it has
            // been released.
            if (dMap.size() >= maxEntries) {
                makeFreeSpace();
            }
        }
        
        try {
            // an entry put again leaves the groups of the old one
            Object old = dMap.put(key, cei);
            if (old != null)
                removeKeyInGroups((CacheEntryInfo) old);
            // Group lists hold entry keys, so removing the old entry's groups before adding the
            // new one's keeps the key listed only under the groups the current entry names.
            addKeyInGroups(cei);
            // Returns the value just stored, not the one it replaced.
            return cei.getValue();
        } catch (Exception e) {
            logger.error("Error putting "+key+" in cache: ", e);
            return null;
        }
    }

    public String put(CacheEntryInfo cei)
    {
        if (!isAvailable())
            return null;

        put(cei.getKey(), cei);
        // Always returns null, whatever was stored, unlike put(String, CacheEntryInfo).
        return null;
    }


    /**
     * Wraps a plain value in an entry with priority 5, a 300-second time-to-live and no dependency
     * ids, so it joins no group.
     */
    public String put(String key, String Value)
    {
        CacheEntryInfo cei = new CacheEntryInfo();
        cei.setKey(key);
        cei.setValue(Value);
        cei.setPriority(5);
        cei.setTimeToLive(300); // 5 Min
        cei.setInactivityTime(300); // 5 Min

        return put(key, cei);
        
    }

    /**
     * Trims in three passes toward 70% of maxEntries, computed with integer division: for 200 the
     * mark is 200/10*7 = 140, for 25 it is 2*7 = 14. Pass one drops entries past their
     * time-to-live, pass two drops whole priority levels from 1 up to 16 until the size falls
     * below the mark, and pass three drops every other remaining entry.
     */
    public void makeFreeSpace()
    {
        CacheEntryInfo cei = null;

        if (!isAvailable())
            return;

        logger.info("CacheImplBasic - start makeFreeSpace - size="+dMap.size());

        // First, if TTL expired, remove
        Enumeration e = dMap.elements();
        long curTime = System.currentTimeMillis()/1000;
        long ceiTime = 0;
        while(e.hasMoreElements()) {
            cei = (CacheEntryInfo)e.nextElement();
            ceiTime = cei.getCreatedon()/1000;
            // The seconds elapsed since creation must exceed the time-to-live; an entry with -1 is
            // never dropped here.
            if (cei.getTimeToLive()!=-1 && (curTime-ceiTime)>cei.getTimeToLive())
                remove(cei);
            
        }

        // Check size again and remove lowest priority first
        if (dMap.size() > (maxEntries/10*7)) {
            for(int i=1;i<17;i++) {
                e = dMap.elements();
                while(e.hasMoreElements()) {
                    cei = (CacheEntryInfo)e.nextElement();
                    if (cei.getPriority() == i)
                        remove(cei);
                }
                // A whole priority level is removed before this check, so the size can end well
                // below the mark.
                if (dMap.size() < (maxEntries/10*7))
                    break;
            }
        }

        // Again, if not done, remove every other entry
        if (dMap.size() > (maxEntries/10*7)) {
            int i = 0;
            e = dMap.elements();
            while(e.hasMoreElements()) {
                cei = (CacheEntryInfo)e.nextElement();
                // Removes the entries at positions 0, 2, 4 and so on, roughly halving what is
                // left; which entries those are depends on Hashtable enumeration order.
                if (i%2 == 0)
                    remove(cei);
                i++;
            }
        }

        logger.info("CacheImplBasic - end makeFreeSpace - size="+dMap.size());
        
    }

    /**
     * Goes through get, so an expired entry is removed and reported absent, and a command key that
     * yields a report counts as present.
     */
    public boolean containsKey(String key)
    {
        if (!isAvailable())
            return false;

        if (get(key) != null)
            return true;
        
        return false;
    }

    public String get(String key)
    {
        String cmdRes = null;

        if (!isAvailable())
            return null;

        // Command keys are served before the map, so an entry stored under a key that matches a
        // command is never returned.
        cmdRes = command(key);
        if (cmdRes != null)
            return cmdRes;
        
        CacheEntryInfo cei = (CacheEntryInfo)dMap.get(key);
        if (cei == null)
            return null;
        long curTime = System.currentTimeMillis()/1000;
        long ceiTime = cei.getCreatedon()/1000;
        // Example: created at second 1000 with a 300-second time-to-live, the entry is still
        // returned at second 1300, since 300 is not greater than 300, and is removed at 1301.
        if (cei.getTimeToLive()!=-1 && (curTime-ceiTime)>cei.getTimeToLive()) {
            remove(cei);
            return null;
        }
        
        return (cei!=null?cei.getValue():null);
    }

    public void invalidate(String key)
    {

        if (!isAvailable())
            return;

        logger.info("Invalidating cache for "+key);

        // Matches case-insensitively, so all or All also clear everything, and an entry stored
        // under any of these keys cannot be invalidated on its own.
        if ("ALL".equalsIgnoreCase(key)) { // Special KEY - clears EVERYTHING in cache

            synchronized(this) {
                dMap.clear();
                htGroups.clear();                
            }
        } else {


            // A missing key gives null, which remove ignores; the key is then also tried as a
            // group name, so one call can drop both an entry and a group that share the name.
            CacheEntryInfo cei = (CacheEntryInfo)dMap.get(key);
            remove(cei);
            invalidateGroup(key);
        }

    }

    public void invalidate(String key, boolean wait)
    {
        if (!isAvailable())
            return;

      // The wait flag has no effect here; removal is done in place before returning.
      invalidate(key);
   
    }

    public Collection<String> getDependencyIdsList()
    {
        
        if (!isAvailable())
            return null;

        // Returns the Hashtable key-set view, so later group changes show through it rather than
        // it being a snapshot.
        return (Collection<String>)htGroups.keySet();

    }

    /**
     * Group lists are updated only if the map really held the key, so removing an entry that is
     * already gone changes nothing.
     */
    private void remove(CacheEntryInfo cei) {
        if (cei == null)
            return;
        Object o = dMap.remove(cei.getKey());
        if (o != null)
            removeKeyInGroups(cei);

    }

    /**
     * A dependency id listed twice adds the key twice to that group; null ids are skipped.
     */
    private synchronized void addKeyInGroups(CacheEntryInfo cei) {
        String[] groups = cei.getDependencyIds();
        if (groups == null || groups.length == 0)
            return;

        ArrayList li = null;
        String group = null;
        for(int i=0;i<groups.length;i++) {
            group = groups[i];
            if (group!=null) {
                li = (ArrayList)htGroups.get(group);
                if (li == null) {
                    li = new ArrayList();
                    li.add(cei.getKey());
                    htGroups.put(group, li);
                } else {
                    li.add(cei.getKey());
                }
            }
        }

    }

    /**
     * ArrayList.remove(Object) drops only the first match of the key in each group list.
     */
    private synchronized void removeKeyInGroups(CacheEntryInfo cei) {
        String[] groups = cei.getDependencyIds();
        if (groups == null || groups.length == 0)
            return;

        ArrayList li = null;
        String group = null;
        for(int i=0;i<groups.length;i++) {
            group = groups[i];
            if (group!=null) {
                li = (ArrayList)htGroups.get(group);
                if (li != null) {
                    li.remove(cei.getKey());
                }
            }
        }

    }

    private synchronized void invalidateGroup(String key) {
        ArrayList li = (ArrayList)htGroups.get(key);
        if (li != null) {
            String keyToDel = null;
            CacheEntryInfo cei = null;
            // Iterate over a copy: remove() also takes the key out of this group list
            for(ListIterator it=new ArrayList(li).listIterator();it.hasNext(); ) {
                keyToDel = (String)it.next();
                cei = (CacheEntryInfo)dMap.get(keyToDel);
                remove(cei);
            }
            htGroups.remove(key);
        }
    }

    private synchronized String command(String key) {
        if (key == null || !key.startsWith(CMD_PREFIX))
            return null;

        String cmd = key;
        StringBuffer res = new StringBuffer();
        if (CMD_STATS.equalsIgnoreCase(cmd)) {
            res.append("Stats:\n");
            res.append("Number of entries: "+dMap.size()+"\n");
            res.append("Number of groups: "+htGroups.size()+"\n");

        } else if (CMD_LISTGROUPS.equalsIgnoreCase(cmd)) {
            res.append("List of groups:\n");
            Enumeration enumGroups = htGroups.keys();
            String group = null;
            while(enumGroups.hasMoreElements()) {
                group = (String)enumGroups.nextElement();
                res.append(group + "\n");
            }

        } else if (cmd.startsWith(CMD_LISTGROUPKEYS)) {
            // Takes the text starting one character past the prefix, so _cib_listGroupKeys_:home
            // lists the group home.
            String group = cmd.substring(CMD_LISTGROUPKEYS.length()+1);
            res.append("List of keys in group "+group+":\n");
            ArrayList li = (ArrayList)htGroups.get(group);
            if (li != null) {
                for(ListIterator it=li.listIterator();it.hasNext(); )
                    res.append((String)it.next() + "\n");
            }
        }

        // An unrecognised key with the prefix leaves the buffer empty and returns null, so get
        // falls back to a normal map lookup.
        if (res.length() > 0)
            return res.toString();
        
        return null;
    }

}
