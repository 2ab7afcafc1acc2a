/*
 * JSP tag that includes another page, named by template relative to the application root, after
 * storing its id in the request attribute slotid for that page to read.
 */
package com.valbelix.core.taglib;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class WaIncludeSlot extends SimpleTagSupport {

    protected String template;
    protected String id;

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void doTag() throws JspException, IOException {
        PageContext pageContext = (PageContext) getJspContext();
        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
        HttpServletResponse resp = (HttpServletResponse) pageContext.getResponse();
        // The attribute stays set after the include, so a later slot tag overwrites it rather than
        // restoring a previous value.
        req.setAttribute("slotid", id);
        RequestDispatcher dispatcher = req.getRequestDispatcher("/" + template);
        JspWriter out = pageContext.getOut();
        // Flushed before dispatching so earlier page output is written before the included
        // content.
        out.flush();
        try {
            dispatcher.include(req, resp);
        } catch (Exception e) {
            throw new JspException(e);
        }
    }
}
