package com.valbelix.core.taglib;

import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.tools.URLParser;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.JspFragment;

public class WaLink extends WaUrl  {

    /**
     * Ecris le contenu du tag
     *
     * @throws WaActionException
     * @throws IOException
     */
    @Override
	public void buildResponse(JspWriter out, HttpServletRequest req) throws JspException, IOException, WaActionException {
        Writer writer = new StringWriter();
		JspFragment body = getJspBody();
		// the body is invoked first so that its params are added to the link
		if (body != null) {
			body.invoke(writer);
		}

        String URI = URLParser.buildURI(site, module, action, params);
        String link = URLParser.buildURLActionFromURI(URI, req);
		StringBuilder sb = new StringBuilder();
		// Only the value "_blank" gives a target attribute; any other target is ignored.
		sb.append("<a href=\"").append(link).append("\"").append("_blank".equals(target)?" target=\"_blank\"":"").append(">");
		out.print(sb.toString());
		out.print(writer.toString());
		out.print("</a>");
    }
    
}
