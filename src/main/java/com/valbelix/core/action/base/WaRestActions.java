/*
 * Supports XML-over-HTTP actions: the request body is read line by line into a string and turned
 * into an object through WaRestTools, and a bean is serialized back with WaRestTools and written
 * to the response as text/xml.
 */
package com.valbelix.core.action.base;

import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.tools.WaRestTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WaRestActions extends WaPageActions {
    public WaRestActions(HttpServletRequest req, HttpServletResponse resp) throws WaActionException {
        super(req, resp);
    }

    /**
     * An empty body gives null instead of calling fromXml.
     */
    protected Object bodyRequestToObject() throws IOException {
        String xml = bodyRequestToXml();
        if ((xml != null) && (xml.length() > 0)) {
            return WaRestTools.fromXml(xml);
        }
        return null;
    }

    /**
     * Each line gets '\n' appended, so line breaks become '\n' and a final newline is added. The
     * request reader can be obtained only once per request, so the body can be read only once.
     */
    protected String bodyRequestToXml() throws IOException {
        BufferedReader reader = this.req.getReader();
        StringBuffer buffer = new StringBuffer();
        String line;
        while ((line = reader.readLine()) != null) {
            buffer.append(line).append('\n');
        }
        return buffer.toString();
    }

    /**
     * prepareResponse must run before writing, so that the content type is set before the writer
     * is taken.
     */
    protected void objectToBodyResponse(Object bean) throws IOException {
        PrintWriter writer = prepareResponse();
        String xml = WaRestTools.toXml(bean);
        writer.print(xml);
    }

    protected PrintWriter prepareResponse() throws IOException {
        // Set before getWriter, because content-type changes made after the writer is obtained do
        // not change its encoding.
        this.resp.setContentType("text/xml");
        return this.resp.getWriter();
    }
}
