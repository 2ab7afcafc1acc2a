/*
 * Base for component actions: on top of the page-level state it reads the component's own site,
 * module, action and parameter maps from request attributes. It offers typed getters with defaults
 * over the component's single-value map, a back-button action that publishes the back URI in
 * request scope, and a forward that works only by throwing WaForwardException.
 */
package com.valbelix.core.action.base;

import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.exception.WaForwardException;
import com.valbelix.core.tools.Format;
import com.valbelix.core.tools.Util;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class WaComponentActions extends WaBaseActions {

    protected String compSite = null;
    protected String compModule = null;
    protected String compAction = null;
    /**
     * Unlike waParam and waParams, these maps are not checked for null when the object is built.
     */
    protected Map<String, String> waCompParam = null;
    protected Map<String, String[]> waCompParams = null;

    public WaComponentActions(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
        super(req, resp);
        this.compSite = (String) this.req.getAttribute("compSite");
        this.compModule = (String) this.req.getAttribute("compModule");
        this.compAction = (String) this.req.getAttribute("compAction");
        this.waCompParam = (Map<String, String>) this.req.getAttribute("waCompParam");
        this.waCompParams = (Map<String, String[]>) this.req.getAttribute("waCompParams");
    }

    /**
     * Never returns normally: the target travels inside the thrown WaForwardException, so no
     * statement after a forward call runs.
     */
    public void forward(String site, String module, String action) throws ServletException, IOException, WaForwardException {
        throw new WaForwardException(site, module, action);
    }

    /**
     * Returns AR_SUCCESS with "backURI" set in request scope when Util.getBackURI gives a value,
     * and AR_NONE when it gives null.
     */
    public String executeBackBtn() {
        String backURI = Util.getBackURI();
        if (backURI != null) {
            setAttr("backURI", backURI);
            return AR_SUCCESS;
        }
        return AR_NONE;
    }

    /**
     * Only a missing key gives the default; an empty value is returned as it is.
     */
    public String getWaCompParam(String key, String defaultValue) {
        String param = this.waCompParam.get(key);
        if (param == null) {
            param = defaultValue;
        }
        return param;
    }

    public boolean getWaCompParamBoolean(String key, boolean defaultValue) {
        return Format.parseBoolean(this.waCompParam.get(key), defaultValue);
    }

    public byte getWaCompParamByte(String key, byte defaultValue) {
        return Format.parseByte(this.waCompParam.get(key), defaultValue);
    }

    public int getWaCompParamInt(String key, int defaultValue) {
        return Format.parseInt(this.waCompParam.get(key), defaultValue);
    }

    public long getWaCompParamLong(String key, long defaultValue) {
        return Format.parseLong(this.waCompParam.get(key), defaultValue);
    }

    public float getWaCompParamFloat(String key, float defaultValue) {
        return Format.parseFloat(this.waCompParam.get(key), defaultValue);
    }

    public double getWaCompParamDouble(String key, double defaultValue) {
        return Format.parseDouble(this.waCompParam.get(key), defaultValue);
    }

    public Date getWaCompParamDate(String key, String pattern, String defaultValue) {
        // The raw value is passed on, so a missing key reaches Format.parseDate as null rather
        // than as "".
        return Format.parseDate(this.waCompParam.get(key), pattern, defaultValue);
    }
}
