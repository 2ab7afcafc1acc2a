/*
 * JSP tag that prints a framework URL for a site, module and action, or for a parsed URI, with a
 * map of parameters. doTag picks the starting parameter map, optionally adds a back reference,
 * merges a URI's parts, then calls buildResponse, which subclasses can override to wrap the URL
 * differently. Action errors print an inline error message in place of the URL.
 */
package com.valbelix.core.taglib;

import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.tools.BackURIManager;
import com.valbelix.core.tools.URLParser;
import com.valbelix.core.tools.XhtmlErrorMessageWrapper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class WaUrl extends SimpleTagSupport implements WaTagSetter {

    protected String site;
    protected String module;
    protected String action;
    protected String URI;
    protected String target;
    /**
     * Set from the string attributes below; only the exact text "true" turns them on.
     */
    protected boolean allParams;
    protected boolean backURL;
    /**
     * Replaced at the start of each doTag, so the setters below only act on the map for the
     * current tag run.
     */
    protected Map<String, String[]> params;

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getURI() {
        return URI;
    }

    public void setURI(String URI) {
        this.URI = URI;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getAllParams() {
        return allParams ? "true" : "false";
    }

    public void setAllParams(String allParams) {
        this.allParams = "true".equals(allParams);
    }

    public String getBackURL() {
        return backURL ? "true" : "false";
    }

    public void setBackURL(String backURL) {
        this.backURL = "true".equals(backURL);
    }

    public void setParam(String name, String value) {
        // Null or empty values are ignored, so adding one never creates an empty entry.
        if (value == null || value.length() == 0) {
            return;
        }

        String[] paramValues = params.get(name);
        // Values accumulate: a name holding {"a"} given "b" becomes {"a", "b"}.
        String[] paramValuesNew = new String[paramValues != null ? paramValues.length + 1 : 1];

        int i = 0;
        while (paramValues != null && i < paramValues.length) {
            paramValuesNew[i] = paramValues[i];
            i++;
        }
        paramValuesNew[i] = value;
        params.put(name, paramValuesNew);

    }

    public void replaceParam(String name, String value) {

        // Unlike setParam, an empty value removes the name.
        if (value != null && value.length() > 0) {
            String[] paramValues = {value};
            params.put(name, paramValues);
        } else {
            params.remove(name);
        }
    }

    public void removeParam(String name) {
        params.remove(name);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void doTag() throws JspException, IOException {
        PageContext pageContext = (PageContext) getJspContext();
        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
        JspWriter out = pageContext.getOut();

        //get paramaters
        if (allParams) {
            // With allParams, the request's own waParams map is used directly, so params added
            // here also appear in that map.
            params = (Map<String, String[]>) req.getAttribute("waParams");
        } else {
            params = new Hashtable<String, String[]>();
        }

        // set back paramter
        if (backURL) {
            BackURIManager backURIManager = BackURIManager.getInstance(req.getSession());

            // This local reads the request attribute URI and hides the field, which holds the
            // tag's own URI.
            String URI = (String) req.getAttribute("URI");

            // The back parameter is the value addURI returns for the current request URI, turned
            // into a string.
            params.put("back", new String[]{backURIManager.addURI(URI) + ""});
        }

        out.flush();
        try {

            if (URI != null) {
                URLParser parser = new URLParser(URI);
                site = parser.getSite();
                module = parser.getModule();
                action = parser.getAction();
                // Parameters from the URI are merged last, replacing any same-named values from
                // the request or the back reference.
                params.putAll(parser.getParams());
            }
            buildResponse(out, req);

        } catch (WaActionException e) {
            out.println(new XhtmlErrorMessageWrapper(e.getMessage()));
        }
    }

    public void buildResponse(JspWriter out, HttpServletRequest req) throws JspException, IOException, WaActionException {

        Writer writer = new StringWriter();
        // intercepting modification done on request
        JspFragment body = getJspBody();
        if (body != null) {
            // Body output goes to a writer that is never printed; only what the body changes, such
            // as params, reaches the URL.
            body.invoke(writer);
        }
        // this comes after the body invoke so params are added to the link
        String URI = URLParser.buildURI(site, module, action, params);
        String link = URLParser.buildURLActionFromURI(URI, req);
        out.print(link);
    }
}
