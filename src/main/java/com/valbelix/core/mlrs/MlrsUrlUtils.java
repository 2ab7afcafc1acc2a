/*
 * Maps internal application URLs to external ones and keeps them in two size-bounded in-memory
 * caches and a Hibernate-backed table. convertUrl works out the external form by reflectively
 * calling rule methods on MlrsRules, from the most specific site/module/action name down to
 * ruleDefault. saveUrl records a pair in the database under the discriminant that MlrsRules gives,
 * moves the current flag, and adds the pair to the cache keyed by external URL. format turns a
 * label into hyphenated ASCII text, and isActive reads from the main config whether rewriting is
 * on. The caches are static, so every caller and the single getInstance object share them.
 */
package com.valbelix.core.mlrs;

import com.activeidea.utils.StringTools;
import com.activeidea.utils.TxtHtmlCleaner;
import com.activeidea.utils.ws.AppMain;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.googlecode.concurrentlinkedhashmap.EvictionListener;
import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.exception.WaFatalHibernateException;
import com.valbelix.core.hibernate.HibernateUtil;
import com.valbelix.core.tools.URLParser;
import com.valbelix.core.tools.Util;
import com.valbelix.core.tools.WaConfigContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class MlrsUrlUtils {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MlrsUrlUtils instance=null;
    private Logger logger=null;

    /**
     * Synchronized so that two threads racing on the first call still get one shared instance; it
     * passes on any exception the constructor's logger lookup throws.
     */
    public static synchronized MlrsUrlUtils getInstance() throws Exception{
        if (instance==null){
            instance=new MlrsUrlUtils();
        }
        return instance;
    }


    /**
     * Private, so getInstance is the only way to get an object; the logger set here serves the
     * instance methods, while the static methods fetch their own.
     */
    private MlrsUrlUtils() throws Exception{
        logger=AppMain.getInstance().getLogger(MlrsUrlUtils.class);
    }


    /**
     * Both maps are static, so clearing them here empties the caches for every user, not just for
     * this object.
     */
    @Override
    public void finalize() {
        if (tblUrlExternal!=null){
            tblUrlExternal.clear();
        }
        if (tblUrlInternal!=null){
            tblUrlInternal.clear();
        }
    }


    /**
     * The key must be built the way putUrlExternal builds it, as internal URL, "|", then
     * discriminant; a miss or an evicted entry gives null.
     */
    public String getUrlExternalFromInternal(String key) {
        return tblUrlExternal.get(key);
    }


    /**
     * Example: intUrl "/a" and discriminant "fr" give the key "/a|fr"; a null part is concatenated
     * as the text "null", and putting an existing key replaces its value.
     */
    public void putUrlExternal(String intUrl, String discriminant, String extUrl) {
        synchronized (tblUrlExternal) {
            tblUrlExternal.put("" + intUrl + "|" + discriminant, extUrl);
        }
    }


    /**
     * Guards against the map being null and reports 0 in that case.
     */
    public int sizeTblUrlInternal() {
        if (tblUrlInternal!=null){
            return tblUrlInternal.size();
        }
        return 0;
    }


    /**
     * Returns the cached three-slot array from putUrlInternal, holding internal URL, status and
     * discriminant, or null; it is the same array the map holds, so writing into it changes the
     * cache.
     */
    public String[] getUrlInternalInfo(String key) {
        return tblUrlInternal.get(key);
    }


    /**
     * Reads slot 0, the internal URL, for an external-URL key; it gives null both when the key is
     * missing and when the slot is empty.
     */
    public String getUrlInternal(String key) {
        String[] tab=tblUrlInternal.get(key);
        if (tab!=null) {
            if (tab[0]!=null){
                return tab[0];
            }
            else {
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * Reads slot 1, the status text; saveUrl stores "200" there, from HttpURLConnection.HTTP_OK.
     */
    public String getUrlInternalStatus(String key) {
        String[]  tab = tblUrlInternal.get(key);
        if (tab!=null) {
            if (tab[1]!=null){
                return tab[1];
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }


    /**
     * Reads slot 2, the discriminant stored for this external URL.
     */
    public String getUrlInternalDiscriminant(String key) {
        String[]  tab = tblUrlInternal.get(key);
        if (tab!=null) {
            if (tab[2]!=null){
                return tab[2];
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }


    /**
     * Static so that saveUrl can call it without the singleton; the slot order here fixes the
     * indexes read by the three getters above and by the eviction listener.
     */
    public static  void putUrlInternal(String extUrl, String intUrl, String status, String discriminant) {
        String[] info= new String[3];
        info[0]= intUrl;
        info[1]= status;
        info[2]= discriminant;
        synchronized (tblUrlInternal) {
            tblUrlInternal.put(extUrl, info);
        }
    }


    /**
     * Empties only the internal-URL cache; tblUrlExternal keeps its entries.
     */
    public synchronized void clearHashtable() throws Exception {
        tblUrlInternal.clear();
        logger.debug("ClearHashtable");
    }


    /**
     * Builds a fresh MlrsRules through its public no-argument constructor on every call, then
     * tries rule methods from most to least specific until one returns non-null. Every exception
     * is caught and logged, so the caller gets null both when no rule gives a value and when
     * something fails.
     */
    public String convertUrl(String urlInternal) throws WaFatalHibernateException, WaActionException {

        String urlExternal=null;
        try {
            Class clsMlrsRules=Class.forName("com.valbelix.core.mlrs.MlrsRules");
            Constructor cons=clsMlrsRules.getConstructor();
            Object objMlrsRules=cons.newInstance();
            // The cleaned URI is only used to split out site, module and action; each rule still
            // receives the original urlInternal.
            URLParser up=new URLParser(URLParser.cleanURI(urlInternal));
            String site=up.getSite();
            String module=up.getModule();
            String action=up.getAction();
            // First attempt: are there rules for this action
            try {
                // The most specific name is "rule" followed by site, module and action, each
                // passed through Util.upperCaseFirstChar; when that method is absent, getMethod
                // throws NoSuchMethodException and the lookup moves on a level.
                Method method=clsMlrsRules.getMethod("rule"+Util.upperCaseFirstChar(site)+Util.upperCaseFirstChar(module)+Util.upperCaseFirstChar(action),new Class[] {String.class});
                if (method!=null){
                    urlExternal=(String)method.invoke(objMlrsRules,new Object[] {urlInternal});
                    logger.info("Invoke method ruleDefault returned '" + urlExternal + "' for internal URL '" +urlInternal+ "'");
                }
            } catch (NoSuchMethodException nse) {
                // method not found: continue
            }
            // Drops the action; this level also runs when the more specific rule exists but
            // returned null.
            if (urlExternal == null) {
                try {
                    Method method = clsMlrsRules.getMethod("rule" + Util.upperCaseFirstChar(site) + Util.upperCaseFirstChar(module), new Class[]{String.class});
                    if (method != null) {
                        urlExternal = (String) method.invoke(objMlrsRules, new Object[]{urlInternal});
                        logger.info("Invoke method ruleDefault returned '" + urlExternal + "' for internal URL '" + urlInternal + "'");
                    }
                } catch (NoSuchMethodException nse) {
                    // method not found: continue
                }
            }
            // Site-only rule, tried when both site/module levels gave nothing.
            if (urlExternal == null) {
                try {
                    Method method = clsMlrsRules.getMethod("rule" + Util.upperCaseFirstChar(site), new Class[]{String.class});
                    if (method != null) {
                        urlExternal = (String) method.invoke(objMlrsRules, new Object[]{urlInternal});
                        logger.info("Invoke method ruleDefault returned '" + urlExternal + "' for internal URL '" + urlInternal + "'");
                    }
                } catch (NoSuchMethodException nse) {
                    // method not found: continue
                }
            }
            // Last resort; if ruleDefault is absent its stack trace is printed and the result
            // stays null.
            if (urlExternal == null) {
                try {
                    Method method = clsMlrsRules.getMethod("ruleDefault", new Class[]{String.class});
                    urlExternal = (String) method.invoke(objMlrsRules, new Object[]{urlInternal});
                    logger.info("Invoke method ruleDefault returned '" + urlExternal + "' for internal URL '" + urlInternal + "'");
                } catch (NoSuchMethodException nse) {
                    nse.printStackTrace();
                }
            }
        } catch(Exception e) {
            // When a rule itself throws, invoke wraps the error in InvocationTargetException, so
            // the rule's own error is in the cause logged below.
            logger.info("Invoke method MlrsRules failed: ",e);
            Throwable t=e.getCause();
            if (t != null) {
                logger.info("Cause: " + t.getMessage());
                logger.info("Cause stacktrace: ",t);
            }
        }

        return urlExternal;
    }


    /**
     * Stores a mapping unless the current row for this internal URL and discriminant already
     * points to the same external URL. Hibernate and reflection failures are not caught and reach
     * the caller.
     */
    public static void saveUrl(String urlInternal, String urlExternal) throws WaFatalHibernateException, ClassNotFoundException, IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Logger logger=AppMain.getInstance().getLogger(MlrsUrlUtils.class);
        Session hSession=HibernateUtil.getSession();
        Class<?> clsMlrsRules=Class.forName("com.valbelix.core.mlrs.MlrsRules");
        Constructor<?> cons=clsMlrsRules.getConstructor();
        Object objMlrsRules=cons.newInstance();
        // The discriminant comes from MlrsRules.getDiscriminant for the internal URL, so one
        // internal URL can have a separate current mapping per discriminant.
        Method method=clsMlrsRules.getMethod("getDiscriminant",new Class[] {String.class});
        String discriminant="";
        if (method != null) {
            discriminant = (String) method.invoke(objMlrsRules, new Object[]{urlInternal});
            logger.info("Discriminant : " + discriminant);
        }
        MlrsUrl muDB=null;
        Integer lock = 1;
        synchronized(lock) {
            // setMaxResults(1) keeps uniqueResult from failing when several current rows match.
            MlrsUrl muFromDb =(MlrsUrl) hSession.createQuery("select mu from MlrsUrl mu where mu.isCurrenturl =true and mu.urlExternal is not null and mu.urlInternal = :urlint and mu.discriminant = :discriminant").setString("urlint", urlInternal).setString("discriminant", discriminant).setMaxResults(1).uniqueResult();
            String urlExtHT = null;
            if (muFromDb != null) {
                urlExtHT = muFromDb.getUrlExternal();
            }
            // Example: a current row pointing to "/x" and a new urlExternal "/x" leave the method
            // with nothing written; a different or missing current value goes on.
            if (urlExtHT == null || !urlExtHT.equals(urlExternal)) {

                // Checks external URL is already in database
                muDB = (MlrsUrl) hSession.createQuery("select mu from MlrsUrl mu where mu.urlExternal=:urlext").setString("urlext", urlExternal).setMaxResults(1).uniqueResult();
                if (muDB != null) {
                    if (!muDB.getUrlInternal().equals(urlInternal)) {
                        logger.info("same external URL and different internal URL: update record " + muDB.getUrlExternal() + " I=" + muDB.getUrlInternal() + " C=" + discriminant);
                    }
                } else {
                    // Checks that the internal URL is already in database
                    muDB = (MlrsUrl) hSession.createQuery("select mu from MlrsUrl mu where mu.urlInternal=:urlint and mu.discriminant=:discriminant").setString("urlint", urlInternal).setString("discriminant", discriminant).setMaxResults(1).uniqueResult();
                    if (muDB != null) {
                        // Create record
                        MlrsUrl mu = new MlrsUrl();
                        mu.setUrlInternal(urlInternal);
                        mu.setUrlExternal(urlExternal);
                        mu.setDiscriminant(discriminant);
                        mu.setIsCurrenturl(true);
                        mu.setCreatedon(new Date());
                        // Runs before persist so the new row is not cleared; it drops the current
                        // flag on every row with this internal URL, whatever their discriminant.
                        hSession.createQuery("update MlrsUrl mu set mu.isCurrenturl=0 where mu.urlInternal=:urlint").setString("urlint", urlInternal).executeUpdate();
                        hSession.persist(mu);
                        // Flush sends the insert to the database before the cache entry is added.
                        hSession.flush();
                        // Caches the new pair under the external URL with status "200".
                        MlrsUrlUtils.putUrlInternal(mu.getUrlExternal(), mu.getUrlInternal(), HttpURLConnection.HTTP_OK + "", mu.getDiscriminant());
                        logger.info("Different external URL and same internal URL: add record " + mu.getUrlExternal() + " I=" + mu.getUrlInternal() + " C=" + discriminant);
                    } else {
                        // No earlier row for this internal URL and discriminant, so the first one
                        // is simply inserted as current.
                        MlrsUrl mu = new MlrsUrl();
                        mu.setUrlInternal(urlInternal);
                        mu.setUrlExternal(urlExternal);
                        mu.setDiscriminant(discriminant);
                        mu.setIsCurrenturl(true);
                        mu.setCreatedon(new Date());
                        hSession.persist(mu);
                        hSession.flush();
                        MlrsUrlUtils.putUrlInternal(mu.getUrlExternal(), mu.getUrlInternal(), HttpURLConnection.HTTP_OK + "", mu.getDiscriminant());
                        logger.info("New URL: add record X=" + mu.getUrlExternal() + " I=" + mu.getUrlInternal() + " C=" + discriminant);
                    }
                }
            }
        }
    }


	/**
	 * True only when both the global mlrs.isactive property and the property looked up from
	 * mlrs.uri.## with site, module and action equal "1"; a missing property gives false.
	 */
	public static boolean isActive(String site, String module, String action) {
		String isMLRSactive = WaConfigContext.getInstance().getMainConfigFile().getProperty("mlrs.isactive");
		String isURIactive = WaConfigContext.getInstance().getMainConfigFile().getProperty("mlrs.uri.##", site, module, action);

		if ("1".equals(isMLRSactive) && "1".equals(isURIactive))  {
			return true;
		} else {
			return false;
		}
	}


    /**
     * Lowercases the label and runs it through TxtHtmlCleaner.html2txt, then gives each
     * StringTools.personalize call a target and the text to put in its place: accented letters get
     * plain ones, and most punctuation gets "-" or nothing. A null name throws
     * NullPointerException at toLowerCase; exceptions from the personalize calls are swallowed.
     */
    public static String format(String name) {
        String ress = TxtHtmlCleaner.html2txt(name.toLowerCase());
        StringBuffer res= new StringBuffer(ress);
        try {
            StringTools.personalize(",","", res);
            StringTools.personalize("+","-", res);
            StringTools.personalize(" ","-", res);
            StringTools.personalize("\u00a0", "-", res); //Eviter la pollution par des espaces " " fictifs
            StringTools.personalize("...","-", res);
            StringTools.personalize(".","-", res);
            StringTools.personalize("\"","", res);
            StringTools.personalize("/","-", res);
            StringTools.personalize("<br>","-", res);
            StringTools.personalize("\n","-", res);
            StringTools.personalize("\r","-", res);
            StringTools.personalize("\u00e9","e",res);
            StringTools.personalize("\u00e8","e",res);
            StringTools.personalize("'","-",res);
            StringTools.personalize("\u00e7","c",res);
            StringTools.personalize("\u00e0","a",res);
            StringTools.personalize("\u00e2","a",res);
            StringTools.personalize("\u00ea","e",res);
            StringTools.personalize("\u00ee","i",res);
            StringTools.personalize("\u00fb","u",res);
            StringTools.personalize("\u00f4","o",res);
            StringTools.personalize("\u00f9","u",res);
            StringTools.personalize("\u00eb","e",res);
            StringTools.personalize("\u00ef","i",res);
            StringTools.personalize("\u00fc","u",res);
            StringTools.personalize("\u00f6","o",res);
            StringTools.personalize("\u00e4","a",res);
            StringTools.personalize("*","",res);
            StringTools.personalize("\u00b0","",res);
            StringTools.personalize("\u00bf","",res);
            StringTools.personalize("\u00b2","2",res);
            StringTools.personalize("\u00b3","3",res);
            StringTools.personalize("&","",res);
            StringTools.personalize("!","-",res);
            StringTools.personalize("%","",res);
            StringTools.personalize("?","-",res);
            StringTools.personalize(";","-",res);
            StringTools.personalize(":","-",res);
            StringTools.personalize("=","",res);
            StringTools.personalize("(","-",res);
            StringTools.personalize(")","-",res);
            StringTools.personalize("\u00ae","",res);
            StringTools.personalize("\u00f8","",res);
            StringTools.personalize("<","-",res);
            StringTools.personalize(">","-",res);
            StringTools.personalize("#","-",res);
            StringTools.personalize("\u0080", "eur",res);
            StringTools.personalize("\u0080", "eur",res);
            StringTools.personalize("\u20ac", "eur",res);
            StringTools.personalize("\u0152", "OE",res);
            StringTools.personalize("\u0153", "oe",res);
            StringTools.personalize("\u009C", "oe",res);
            StringTools.personalize("\u2026", "-",res);
            StringTools.personalize("\u0085", "-",res);
            StringTools.personalize("\u00ab", "",res);
            StringTools.personalize("\u00ab", "",res);
            StringTools.personalize("\u00bb", "",res);
            StringTools.personalize("\u00bb", "",res);
            StringTools.personalize("\u2019", "-",res);
            StringTools.personalize("\u0092", "-",res);
            StringTools.personalize("\u2018", "-",res);
            StringTools.personalize("\u0091", "-",res);
            StringTools.personalize("\u201C", "",res);
            StringTools.personalize("\u0093", "",res);
            StringTools.personalize("\u201D", "",res);
            StringTools.personalize("\u0094", "",res);
            StringTools.personalize("\u2013", "-",res);
            StringTools.personalize("\u0096", "-",res);
            try {
                ress=res.toString();
                // Encoding to ASCII puts '?' in place of each character with no ASCII form, and
                // the next line turns that '?' into '-'; literal question marks were already
                // turned into '-' above.
                ress= new String(ress.getBytes("ASCII"),"ASCII");
                ress=ress.replace('?','-');
                res=new StringBuffer(ress);
            } catch (Exception e) {
                System.out.println("Error converting URL: "+e.getMessage());
            }
            // Fusionne les tirets multiples
            StringTools.personalize("-----","-", res);
            // Runs from the longest run down, so a run of up to five dashes becomes a single one.
            StringTools.personalize("----","-", res);
            StringTools.personalize("---","-", res);
            StringTools.personalize("--","-", res);
        } catch (Exception e) {
        }
        // Troncque eventuel de - en fin de chaine
        ress = res.toString();
        while (ress.endsWith("-")) {
            ress = ress.substring(0,res.length()-1);
        }
        return ress;

    }


    /**
     * return the discrimator
     *
     * @param urlInternal the internal URL
     *
     * @return the discrimator
     */
    protected String getDiscriminant(String urlInternal) throws ClassNotFoundException, IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Class clsMlrsRules=Class.forName("com.valbelix.core.mlrs.MlrsRules");
        Constructor cons=clsMlrsRules.getConstructor();
        Object objMlrsRules=cons.newInstance();
        Method method=clsMlrsRules.getMethod("getDiscriminant",new Class[] {String.class});
        String discriminant="";
        if (method!=null){
            discriminant=(String)method.invoke(objMlrsRules,new Object[] {urlInternal});
            logger.info("Discriminant : "+discriminant);
        }
        return discriminant;
    }


    /**
     * Prints format's result for a sample with an accented letter, a curly apostrophe, an ellipsis
     * and a non-breaking space.
     */
    public static void main(String[] args) {
	try {
	    System.out.println(MlrsUrlUtils.format("correspondant \u00e0 l\u2019action, \u2026 toto\u00a0titi"));
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }


    /**
     * Declared before tblUrlInternal because static fields are set up in textual order; after it,
     * the builder below would be given null. It logs each evicted entry and the size that remains,
     * and falls back to standard output if logging throws.
     */
    static EvictionListener<String, String[]> listenerTblUrlInternal = new EvictionListener<String, String[]>() {
        public void onEviction(String key, String[] value) {
            try {
                Logger.getLogger("listenerTblUrlInternal").info("Evicted key=" + key + ", value = (intUrl : " + value[0] + ", status : " + value[1] + ", discriminant : " + value[2] + ")");
                Logger.getLogger("listenerTblUrlInternal").info("size of tblUrlInternal : " + tblUrlInternal.size());
            } catch (Exception e) {
                System.out.println("Evicted key=" + key + ", value=(intUrl : " + value[0] + ", status : " + value[1] + ", discriminant : " + value[2] );
            }
        }
    };


    /**
     * Maps "internal|discriminant" keys to external URLs; its capacity comes from mlrs.cache.size
     * with 10 as the fallback given to StringTools.toInt, and ConcurrentLinkedHashMap evicts least
     * recently used entries once the capacity is exceeded.
     */
    static private ConcurrentMap<String,String> tblUrlExternal=new ConcurrentLinkedHashMap.Builder<String, String>()
                                                                .maximumWeightedCapacity(StringTools.toInt(WaConfigContext.getInstance().getMainConfigFile().getProperty("mlrs.cache.size"), 10))
                                                                .build();
    /**
     * Maps each external URL to its internal URL, status and discriminant, with the same capacity
     * setting; its evictions go to listenerTblUrlInternal.
     */
    static private ConcurrentMap<String, String[]> tblUrlInternal= new ConcurrentLinkedHashMap.Builder<String, String[]>()
                                                                    .maximumWeightedCapacity(StringTools.toInt(WaConfigContext.getInstance().getMainConfigFile().getProperty("mlrs.cache.size"), 10))
                                                                    .listener(listenerTblUrlInternal)
                                                                    .build();
}
