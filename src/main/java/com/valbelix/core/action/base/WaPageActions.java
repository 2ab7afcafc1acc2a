/*
 * Base for page actions: it adds error forwards, redirects and forwards to another site, module
 * and action, all of which leave the action by throwing, plus per-scope authentication flags kept
 * in the session. The flags live in a Hashtable under the session attribute "authentication", with
 * keys built from "root" and the names that follow it, and isAuthenticate resolves them from the
 * most specific key to the least. It also reads the site's back-URI action from the session when
 * it is built.
 */
package com.valbelix.core.action.base;

import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.exception.WaForwardErrorException;
import com.valbelix.core.exception.WaForwardException;
import com.valbelix.core.exception.WaRedirectException;
import com.valbelix.core.exception.WaRedirectURLException;
import com.valbelix.core.tools.Forward;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class WaPageActions extends WaBaseActions {

    /**
     * An extra result code beside those of the base class.
     */
    public final static String AR_NOTEMPLATE = "No template";
    /**
     * Kept in the session per site under "backURIAction_<site>"; null when none has been set.
     */
    protected String backURIAction = null;

    public WaPageActions(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
        super(req, resp);
        this.backURIAction = (String) this.req.getSession().getAttribute("backURIAction_" + this.site);
    }

    public void forward404(String message) throws ServletException, IOException, WaForwardErrorException {
        Forward.e404(this.req, this.resp, message);
    }

    public void forward403(String message) throws ServletException, IOException, WaForwardErrorException {
        Forward.e403(this.req, this.resp, message);
    }

    public void forward500(String message) throws ServletException, IOException, WaForwardErrorException {
        Forward.e500(this.req, this.resp, message);
    }

    /**
     * Calls Forward.error and then always throws WaForwardErrorException, so the caller never
     * continues after a call to this method.
     */
    public void forwardError(int errorCode, String message)
            throws ServletException, IOException, WaForwardErrorException {
        Forward.error(this.req, this.resp, errorCode, message);
        throw new WaForwardErrorException();
    }

    /**
     * The URI is carried by the thrown exception; nothing is written to the response here.
     */
    public void redirect(String URI) throws ServletException, IOException, WaRedirectException {
        throw new WaRedirectException(URI);
    }

    public void redirectURL(String URL) throws ServletException, IOException, WaRedirectURLException {
        throw new WaRedirectURLException(URL);
    }

    public void forward(String site, String module, String action) throws ServletException, IOException, WaForwardException {
        throw new WaForwardException(site, module, action);
    }

    /**
     * Keys go from general to specific: "root", "root.site", "root.site.module",
     * "root.site.module.action". Setting one key never clears the more specific keys.
     */
    public void setAuthenticate(boolean value) {
        getAuthenticationMap().put("root", value);
    }

    public void setAuthenticate(String site, boolean value) {
        getAuthenticationMap().put("root." + site, value);
    }

    public void setAuthenticate(String site, String module, boolean value) {
        getAuthenticationMap().put("root." + site + "." + module, value);
    }

    public void setAuthenticate(String site, String module, String action, boolean value) {
        getAuthenticationMap().put("root." + site + "." + module + "." + action, value);
    }

    /**
     * Example: for site "shop", module "cart", action "view" the keys tried are
     * "root.shop.cart.view", then "root.shop.cart", "root.shop" and "root", and the first one
     * present wins. After only setAuthenticate("shop", false) the result is false; with nothing
     * set at all it is true.
     */
    public boolean isAuthenticate() {
        Map authentication = getAuthenticationMap();
        Boolean value = (Boolean) authentication.get("root." + this.site + "." + this.module + "." + this.action);
        if (value == null) {
            value = (Boolean) authentication.get("root." + this.site + "." + this.module);
        }
        if (value == null) {
            value = (Boolean) authentication.get("root." + this.site);
        }
        if (value == null) {
            value = (Boolean) authentication.get("root");
        }
        if (value == null) {
            value = new Boolean(true);
        }
        return value.booleanValue();
    }

    /**
     * The map is created in the session on first use and then shared by every action of that
     * session.
     */
    protected Map<String, Boolean> getAuthenticationMap() {
        Hashtable authentication = (Hashtable) this.session.getAttribute("authentication");
        if (authentication == null) {
            authentication = new Hashtable();
            this.session.setAttribute("authentication", authentication);
        }
        return authentication;
    }
}
