/*
 * Base for request-scoped action objects: the constructor copies the routing values, the culture
 * and the parameter maps from request and session attributes, and refuses to build when module,
 * action or either parameter map is absent. Actions then read typed parameters with defaults,
 * store values in request, per-site or session scope, manage cookies, and fill beans from "f_"
 * form fields by reflection. The per-site scope is a Hashtable of Hashtables kept in the session
 * under "sitescope" and keyed by site name, so its values are seen only by actions of the same
 * site in the same session. The database connection and Hibernate session are not set by the
 * constructor and come only through their setters.
 */
package com.valbelix.core.action.base;

import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.tools.Culture;
import com.valbelix.core.tools.Format;
import com.valbelix.core.tools.Util;
import com.valbelix.core.tools.WaConfigContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public abstract class WaBaseActions {

    /**
     * REQUEST lives for one request, SITE lives in the session but is split by site name, and
     * SESSION is shared by every site of the session.
     */
    public static enum Scope {
        REQUEST,
        SITE,
        SESSION
    };

    /**
     * Result codes returned by the execute methods of subclasses.
     */
    public final static String AR_SUCCESS = "Success";
    public final static String AR_ERROR = "Error";
    public final static String AR_NONE = "None";

    protected HttpServletRequest req = null;
    protected HttpServletResponse resp = null;
    protected HttpSession session = null;
    protected ServletContext servletContext = null;
    protected String domain = null;
    protected String URI = null;
    protected String fullUrl = null;
    protected String context = null;
    protected String site = null;
    protected String module = null;
    protected String action = null;
    protected Culture culture = null;
    /**
     * waParam holds one value per parameter name and waParams all values; both must be present as
     * request attributes or construction fails.
     */
    protected Map<String, String> waParam = null;
    protected Map<String, String[]> waParams = null;
    protected Map<String, Object> layoutAttributes = null;
    protected Connection conn = null;
    protected org.hibernate.Session hSession = null;
    protected Properties config = null;
    protected Logger logger = null;

    /**
     * Reads everything it needs from request and session attributes, so those attributes must be
     * in place before an action is created; the logger is created before the checks so later code
     * can always use it.
     */
    public WaBaseActions(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
        this.req = req;
        this.resp = resp;
        this.session = this.req.getSession();
        this.servletContext = this.session.getServletContext();
        this.domain = (String) this.req.getAttribute("domain");
        this.fullUrl = (String) this.req.getAttribute("fullUrl");
        this.URI = (String) this.req.getAttribute("URI");
        this.context = (String) this.req.getAttribute("context");
        this.site = (String) this.req.getAttribute("site");
        this.module = (String) this.req.getAttribute("module");
        this.action = (String) this.req.getAttribute("action");
        // The culture comes from the session, not the request, and may be null; it is not checked.
        this.culture = (Culture) this.session.getAttribute("culture");
        this.waParam = (Map<String, String>) this.req.getAttribute("waParam");
        this.waParams = (Map<String, String[]>) this.req.getAttribute("waParams");
        this.layoutAttributes = (Map<String, Object>) this.req.getAttribute("layoutAttributes");
        // The configuration is the shared main file from WaConfigContext, not a per-request copy.
        this.config = WaConfigContext.getInstance().getMainConfigFile();
        this.logger = Logger.getLogger(Util.getClassShortName(getClass()));
        if (this.module == null) {
            throw new WaActionException("Module name missing");
        }
        if (this.action == null) {
            throw new WaActionException("Action name missing");
        }
        if (this.waParam == null) {
            throw new WaActionException("Attribute maps <Param> cannot be null");
        }
        if (this.waParams == null) {
            throw new WaActionException("Attribute maps <Params> cannot be null");
        }
        this.logger.debug("New instance of " + getClass().getName());
    }

    /**
     * Writes the value into exactly one scope; a value with the same name in another scope is left
     * as it is, and getAttr may still find that other one first.
     */
    public void setAttr(String attr, Object value, Scope scope) {
        if (scope == Scope.REQUEST) {
            this.req.setAttribute(attr, value);
        } else if (scope == Scope.SITE) {
            // The site container and the per-site table are both created on first use. Hashtable
            // rejects null keys and values, so site, attr and value must all be non-null on this
            // path.
            Hashtable siteScopeContainer = (Hashtable) this.session.getAttribute("sitescope");
            if (siteScopeContainer == null) {
                siteScopeContainer = new Hashtable();
                this.session.setAttribute("sitescope", siteScopeContainer);
            }
            Hashtable siteScope = (Hashtable) siteScopeContainer.get(this.site);
            if (siteScope == null) {
                siteScope = new Hashtable();
                siteScopeContainer.put(this.site, siteScope);
            }
            siteScope.put(attr, value);
        } else if (scope == Scope.SESSION) {
            this.session.setAttribute(attr, value);
        }
    }

    /**
     * Request scope is the default.
     */
    public void setAttr(String attr, Object value) {
        setAttr(attr, value, Scope.REQUEST);
    }

    /**
     * Removes the name from all three scopes, so a later getAttr will not find an older copy in a
     * wider scope.
     */
    public void removeAttr(String attr) {
        this.req.removeAttribute(attr);
        Hashtable siteScopeContainer = (Hashtable) this.session.getAttribute("sitescope");
        if (siteScopeContainer != null) {
            Hashtable siteScope = (Hashtable) siteScopeContainer.get(this.site);
            if (siteScope != null) {
                siteScope.remove(attr);
            }
        }
        this.session.removeAttribute(attr);
    }

    /**
     * Looks in request, then in this site's table, then in the session, and returns the first
     * non-null value. Example: with "x" set only in SITE and SESSION, the site value wins; null
     * means the name is missing in all three.
     */
    public Object getAttr(String attr) {
        Object value = this.req.getAttribute(attr);
        if (value == null) {
            Hashtable siteScopeContainer = (Hashtable) this.session.getAttribute("sitescope");
            if (siteScopeContainer != null) {
                Hashtable siteScope = (Hashtable) siteScopeContainer.get(this.site);
                if (siteScope != null) {
                    value = siteScope.get(attr);
                }
            }
        }
        if (value == null) {
            value = this.session.getAttribute(attr);
        }
        return value;
    }

    /**
     * Removes the value from every scope before writing it into the target scope, so afterwards it
     * exists only there. Nothing happens when getAttr finds no value.
     */
    public void moveAttr(String attr, Scope scope) {
        Object value = getAttr(attr);
        if (value != null) {
            removeAttr(attr);
            setAttr(attr, value, scope);
        }
    }

    /**
     * Stores the name under "actionForJSP" as a request attribute; the action field read by the
     * constructor is not changed.
     */
    public void setAction(String action) {
        this.req.setAttribute("actionForJSP", action);
    }

    public void setConn(Connection conn) {
        this.conn = conn;
    }

    public void setHSession(org.hibernate.Session hSession) {
        this.hSession = hSession;
    }

    /**
     * Reads only the single-value map; a missing key gives defaultValue, but an empty string is
     * returned as it is.
     */
    public String getWaParam(String key, String defaultValue) {
        String param = this.waParam.get(key);
        if (param == null) {
            param = defaultValue;
        }
        return param;
    }

    public boolean getWaParamBoolean(String key, boolean defaultValue) {
        return Format.parseBoolean(this.waParam.get(key), defaultValue);
    }

    public byte getWaParamByte(String key, byte defaultValue) {
        return Format.parseByte(this.waParam.get(key), defaultValue);
    }

    public int getWaParamInt(String key, int defaultValue) {
        return Format.parseInt(this.waParam.get(key), defaultValue);
    }

    public long getWaParamLong(String key, long defaultValue) {
        return Format.parseLong(this.waParam.get(key), defaultValue);
    }

    public float getWaParamFloat(String key, float defaultValue) {
        return Format.parseFloat(this.waParam.get(key), defaultValue);
    }

    public double getWaParamDouble(String key, double defaultValue) {
        return Format.parseDouble(this.waParam.get(key), defaultValue);
    }

    public Date getWaParamDate(String key, String pattern, String defaultValue) {
        // A missing key is passed to Format.parseDate as "" rather than null.
        return Format.parseDate(this.waParam.get(key) == null ? "" : this.waParam.get(key), pattern, defaultValue);
    }

    public String getCookie(String name, String def) {
        return Util.getCookie(name, def, this.req);
    }

    public int getCookieInt(String name, int def) {
        // The default is sent as text to the cookie lookup and parsed again, so a missing cookie
        // and an unparsable cookie both end up as def.
        return Format.parseInt(Util.getCookie(name, String.valueOf(def), this.req), def);
    }

    public void addCookie(String name, String value, int age) {
        Util.addCookie(name, value, age, this.req, this.resp);
    }

    public void removeCookie(String name) {
        Util.removeCookie(name, this.req, this.resp);
    }

    public Logger getLogger() {
        return this.logger;
    }

    // Copies the "f_[name_]field" parameters into the bean through its matching setters.
    protected void formToBean(Object bean, String name, String charset)
            throws InvocationTargetException, IllegalAccessException {
        // The bean is filled while iterating over waParam's keys, so setters are called in the
        // map's iteration order.
        Iterator<String> keys = this.waParam.keySet().iterator();
        // A null or empty name means plain "f_field" keys; any other name gets an underscore, so
        // "user" gives the prefix "f_user_".
        if (name == null) {
            name = "";
        }
        if (!"".equals(name)) {
            name = name + "_";
        }
        while (keys.hasNext()) {
            String key = keys.next();
            // Example with name "user": "f_user_email" is longer than the 7-character prefix
            // "f_user_" and starts with it, so "email" is looked up as setEmail. "f_user_" alone
            // is too short and is skipped, and any key containing "_pattern", such as
            // "f_user_birth_pattern", is skipped because it only carries a date format.
            if ((key.length() > 2 + name.length()) && (("f_" + name).equals(key.substring(0, 2 + name.length()))) && (key.lastIndexOf("_pattern") == -1)) {
                Method method = findMethod(key.substring(2 + name.length()), bean.getClass());
                if (method != null) {
                    // The type of the setter's first parameter picks the conversion below.
                    Type type = method.getGenericParameterTypes()[0];
                    Object[] args = new Object[1];
                    String value = this.waParam.get(key);
                    if (type.equals(String.class)) {
                        if ((charset == null) || (charset.length() == 0)) {
                            args[0] = value;
                        } else {
                            try {
                                // The string is encoded with the platform default charset and the
                                // bytes are decoded again with the given charset. On an unknown
                                // charset the error is logged at debug level and the raw value is
                                // used.
                                args[0] = new String(value.getBytes(), charset);
                            } catch (Exception e) {
                                this.logger.debug("formToBean error converting charset of string " + value, e);
                                args[0] = value;
                            }
                        }
                    } else if ((type.equals(Boolean.TYPE)) || (type.equals(Boolean.class))) {
                        // Numbers and booleans that are missing or unparsable fall back to false
                        // or zero, not to the bean's current value.
                        args[0] = Format.parseBoolean(value, false);
                    } else if ((type.equals(Byte.class)) || (type.equals(Byte.TYPE))) {
                        args[0] = Format.parseByte(value, (byte) 0);
                    } else if ((type.equals(Short.class)) || (type.equals(Short.TYPE))) {
                        args[0] = Format.parseShort(value, (short) 0);
                    } else if ((type.equals(Integer.class)) || (type.equals(Integer.TYPE))) {
                        args[0] = Format.parseInt(value, 0);
                    } else if ((type.equals(Long.class)) || (type.equals(Long.TYPE))) {
                        args[0] = Format.parseLong(value, 0L);
                    } else if ((type.equals(Float.class)) || (type.equals(Float.TYPE))) {
                        args[0] = Format.parseFloat(value, 0.0F);
                    } else if ((type.equals(Double.class)) || (type.equals(Double.TYPE))) {
                        args[0] = Format.parseDouble(value, 0.0D);
                    } else if (type.equals(Date.class)) {
                        // A date field may carry its own format in a companion "<key>_pattern"
                        // parameter; without one, "dd/MM/yyyy" is used, and a failed parse gives
                        // null.
                        String valuePattern = this.waParam.get(key + "_pattern");
                        if (valuePattern == null) {
                            valuePattern = "dd/MM/yyyy";
                        }
                        args[0] = Format.parseDate(value, valuePattern, null);
                    }
                    // args[0] stays null when the parameter type matches none of the branches
                    // above.
                    method.invoke(bean, args);
                }
            }
        }
    }

    protected void formToBean(Object bean, String name) throws InvocationTargetException, IllegalAccessException {
        formToBean(bean, name, null);
    }

    protected void formToBeanUTF8(Object bean, String name) throws InvocationTargetException, IllegalAccessException {
        formToBean(bean, name, "UTF-8");
    }

    /**
     * Turns "email" into "setEmail" and returns the first public method, inherited ones included,
     * with that name; parameter count and type are not compared, and among overloads the pick
     * depends on the order getMethods returns them in. Null means no such setter, and the field is
     * then skipped.
     */
    protected Method findMethod(String name, Class clazz) {
        name = "set" + Util.upperCaseFirstChar(name);
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (name.equals(method.getName())) {
                return method;
            }
        }
        return null;
    }
}
