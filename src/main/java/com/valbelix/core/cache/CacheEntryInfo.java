/*
 * Holds one cache entry: a key, a string value, and the priority, time-to-live, inactivity time
 * and dependency ids that the cache implementations pass on or check, plus a creation time in
 * milliseconds that every constructor sets. The two static helpers share one header format:
 * buildContentInfoStringForPageCache writes the response's character encoding and content type
 * inside an HTML comment, and setContentInfoForPageCache reads that header back onto a response
 * and strips it from the cached text.
 */
package com.valbelix.core.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;

/**
 * Represent an object in the cache 
 */
public class CacheEntryInfo implements Serializable  {

    public static String separator = ":";
    public static String TYPE_COMPONENT = "Cp";
    public static String TYPE_PAGE = "Pg";
    
    private String key = null;
    private String value = null;
    private int priority = 1; // 1=low / 16=high
    private int timeToLive = -1; // -1=does not expire - in seconds
    private int inactivityTime = -1; // -1=does not expire - in seconds
    private String[] dependencyIds = null;
    /**
     * Set only at construction and has no setter, so changing other fields later does not restart
     * the time-to-live; callers that check expiry divide it by 1000 to compare in seconds.
     */
    private long createdon = 0;

    public CacheEntryInfo() {
        createdon = System.currentTimeMillis();
    }
    
    /**
     * Leaves value null; it can be filled in later with setValue.
     */
    public CacheEntryInfo(String key, int priority, int timeToLive, int inactivityTime, String[] dependencyIds) {
        this.key = key;
        this.priority = priority;
        this.timeToLive = timeToLive;
        this.inactivityTime = inactivityTime;
        this.dependencyIds = dependencyIds;
        createdon = System.currentTimeMillis();
    }
    
    public CacheEntryInfo(String key, String value, int priority, int timeToLive, int inactivityTime, String[] dependencyIds) {
        this.key = key;
        this.value = value;
        this.priority = priority;
        this.timeToLive = timeToLive;
        this.inactivityTime = inactivityTime;
        this.dependencyIds = dependencyIds;
        createdon = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }

    public int getInactivityTime() {
        return inactivityTime;
    }

    public void setInactivityTime(int inactivityTime) {
        this.inactivityTime = inactivityTime;
    }

    public String[] getDependencyIds() {
        return dependencyIds;
    }

    public void setDependencyIds(String[] dependencyIds) {
        this.dependencyIds = dependencyIds;
    }
    
    /**
     * Rebuilds the array without the first occurrence of dependencyId, e.g. {"DEP:a","DEP:b"}
     * minus "DEP:a" gives {"DEP:b"}. The array must be non-null and contain the id: Arrays.asList
     * fails on a null array, and an absent id gives indexOf -1, so ArrayList.remove(-1) throws
     * IndexOutOfBoundsException.
     */
    public void removeDependencyId(String dependencyId) {
        ArrayList<String> dependencyIdsList = new ArrayList<String>(Arrays.asList(dependencyIds));
        dependencyIdsList.remove(dependencyIdsList.indexOf(dependencyId));
        dependencyIds = dependencyIdsList.toArray(new String[dependencyIdsList.size()]);
    }

    public long getCreatedon()
    { return createdon; }

    /**
     * Puts the encoding between the WA:CE tags and the content type between the WA:CT tags, inside
     * a comment closed by </WA:H>-->; a null encoding or type is written as the text null.
     */
    public static String buildContentInfoStringForPageCache(HttpServletResponse resp) {
        return "<!--<WA:H><WA:CE>" + resp.getCharacterEncoding() + "</WA:CE><WA:CT>" + resp.getContentType() + "</WA:CT></WA:H>-->";
    }
    
    /**
     * Returns cacheValue unchanged when resp or cacheValue is null. Otherwise it applies any
     * non-empty encoding and content type found in the header to resp, then returns the text after
     * the first </WA:H>-->, or the whole string if that marker is absent.
     */
    public static String setContentInfoForPageCache(HttpServletResponse resp, String cacheValue) {
        if (resp != null && cacheValue != null) {
            String charEnc = null;
            String contentType = null;
            int posStart = -1;
            int posEnd = -1;
            posStart = cacheValue.indexOf("<WA:CE>");
            if (posStart > -1) {
                posEnd = cacheValue.indexOf("</WA:CE>");
                if (posEnd > -1)
                    charEnc = cacheValue.substring(posStart + 7, posEnd);
                if (charEnc != null && charEnc.length() > 0)
                    resp.setCharacterEncoding(charEnc);
            }
            posStart = cacheValue.indexOf("<WA:CT>");
            if (posStart > -1) {
                posEnd = cacheValue.indexOf("</WA:CT>");
                if (posEnd > -1)
                    contentType = cacheValue.substring(posStart + 7, posEnd);
                if (contentType != null && contentType.length() > 0)
                    resp.setContentType(contentType);
            }
            posStart = cacheValue.indexOf("</WA:H>-->");
            if (posStart > -1)
                cacheValue = cacheValue.substring(posStart + 10);
        }
        return cacheValue;
    }

    
}
