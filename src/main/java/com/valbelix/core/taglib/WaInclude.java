/*
 * JSP tag that runs a framework component inside the current page, chosen by site, module and
 * action or by parsing a URI. It publishes the target and its parameter maps as request
 * attributes, runs the tag body so setParam calls can change them, then executes the component
 * through Forward. The parent's component attributes are saved first and put back in a finally
 * block, so includes can nest and the enclosing component sees its own values again.
 */
package com.valbelix.core.taglib;

import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.tools.Forward;
import com.valbelix.core.tools.URLParser;
import com.valbelix.core.tools.XhtmlErrorMessageWrapper;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class WaInclude extends SimpleTagSupport implements WaTagSetter {

    private String site;
    private String module;
    private String action;
    private String URI;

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

    @SuppressWarnings("unchecked")
    public void setParam(String name, String value) {

        // Writes into whatever maps are stored under waCompParam and waCompParams at call time;
        // during the body in the no-URI case those are the fresh copies made in doTag. A value set
        // here replaces any earlier one for the name, in the array map as a one-element array.
        PageContext pageContext = (PageContext) getJspContext();
        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();

        Map<String, String> waCompParam = (Map<String, String>) req.getAttribute("waCompParam");
        Map<String, String[]> waCompParams = (Map<String, String[]>) req.getAttribute("waCompParams");

        waCompParam.put(name, value);
        String[] values = {value};
        waCompParams.put(name, values);
    }

    /**
     * Ecris le contenu du tag
     *
     * @throws JspException, IOException
     */
    @SuppressWarnings("unchecked")
    @Override
    public void doTag() throws JspException, IOException {

        PageContext pageContext = (PageContext) getJspContext();
        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
        HttpServletResponse resp = (HttpServletResponse) pageContext.getResponse();
        JspWriter out = pageContext.getOut();
        // Flushing before the component writes keeps the page's buffered output ahead of the
        // component's.
        out.flush();
        // parent params
        String parentCompSite = (String) req.getAttribute("compSite");
        String parentCompModule = (String) req.getAttribute("compModule");
        String parentCompAction = (String) req.getAttribute("compAction");
        Map<String, String> parentCompParam = (Map<String, String>) req.getAttribute("waCompParam");
        Map<String, String[]> parentCompParams = (Map<String, String[]>) req.getAttribute("waCompParams");
        try {
            if (URI != null) {
                // After parsing, the target is read back from the request attributes, so the
                // fields reflect the parsed URI.
                URLParser.parse(req, resp, URI, true);
                site = (String) req.getAttribute("compSite");
                module = (String) req.getAttribute("compModule");
                action = (String) req.getAttribute("compAction");
            } else {
                req.setAttribute("compSite", site);
                req.setAttribute("compModule", module);
                req.setAttribute("compAction", action);
                // Without a URI, the component starts from copies of the page-level parameter
                // maps, so body params stay out of the page's own maps.
                req.setAttribute("waCompParam", new Hashtable<String, String>((Map<String, String>) req.getAttribute("waParam")));
                // Like the map above, this copy needs waParams set and free of null keys and
                // values, as Hashtable rejects them.
                req.setAttribute("waCompParams", new Hashtable<String, String[]>((Map<String, String[]>) req.getAttribute("waParams")));
            }

            // intercepting modification done on request
            JspFragment body = getJspBody();
            if (body != null) {
                // A null writer sends body output to the page, while setParam calls made during
                // the body reach the component maps before Forward runs.
                body.invoke(null);
            }
            new Forward(site, module, action, req, resp).lookUpAndExecuteComponent();

        } catch (WaActionException e) {
            // A component failure is shown inline as a wrapped message instead of ending the page.
            out.println(new XhtmlErrorMessageWrapper(e.getMessage()));
       } finally {
            // The parent's attributes come back whatever the child did
            req.setAttribute("compSite", parentCompSite);
            req.setAttribute("compModule", parentCompModule);
            req.setAttribute("compAction", parentCompAction);
            req.setAttribute("waCompParam", parentCompParam);
            req.setAttribute("waCompParams", parentCompParams);
       }
    }
}
