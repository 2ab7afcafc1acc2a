/*
 * JSP tag that prints a text looked up by language, page template and id, with the tag body as
 * default text and named parameters passed to the lookup. When no id is given, one is derived from
 * the body text. Lookup failures are logged and replaced by a fixed error marker in the output.
 */
package com.valbelix.core.taglib;

import com.valbelix.core.mls.MLS;
import com.valbelix.core.tools.Culture;
import com.valbelix.core.tools.Util;
import com.valbelix.core.tools.WaConfigContext;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.log4j.Logger;

public class WaMls extends SimpleTagSupport implements WaTagSetter {

	protected String id;
	protected Logger logger = null;
	protected Hashtable<String, String> params = new Hashtable<String, String>();

	public WaMls() {
		try {
			logger = Logger.getLogger(Util.getClassShortName(this.getClass()));
		} catch (Exception e) {
			System.out.println("Unable to instantiate logger");

		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParam(String name, String value) {
		params.put(name, value);
	}

	/**
	 * Ecris le contenu du tag
	 *
	 * @throws JspException
	 * @throws IOException
	 */
	@Override
	public void doTag() throws JspException, IOException {
		PageContext pageContext = (PageContext) getJspContext();
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		HttpSession session = req.getSession();
		Properties config = WaConfigContext.getInstance().getConfigFile("application");

            // PART 1 - GATHER INFORMATION
		Culture clt = (Culture) session.getAttribute("culture");
		if (clt == null) {
			// Without a session culture, the language comes from the main configuration file.
			clt = new Culture(WaConfigContext.getInstance().getMainConfigFile());
		}
		String lg = clt.getLanguage();
		String page = (String) req.getAttribute("compTemplate");
		// The component template wins over the page template; with neither, all texts go under the
		// "<No template>" page.
		if (page == null) {
			page = (String) req.getAttribute("template");
		}

		if (page == null) {
			page = "<No template>";
		}

		// PART 2 - BUILD ID IF NECESSARY
		Writer writer = new StringWriter();
		JspFragment body = getJspBody();
		// A tag without a body has an empty default value
		if (body != null) {
			body.invoke(writer);
		}
		String defaultValue = writer.toString();

		if (id == null || "".equals(id)) {
			// With mlss.version absent or 2, the id is the body up to 50 characters, plus a space
			// and the body's hashCode only when longer, so "Save" gives id "Save"; any other
			// version always appends the hash.
			if ("2".equals(config.getProperty("mlss.version", "2"))) {
				id = defaultValue.substring(0, defaultValue.length() > 50 ? 50 : defaultValue.length()) + (defaultValue.length() > 50 ? (" " + defaultValue.hashCode()) : "");
			} else {
				id = defaultValue.substring(0, defaultValue.length() > 50 ? 50 : defaultValue.length()) + " " + defaultValue.hashCode();
			}
		}

		// PART 3 - BRING THE MLS
		JspWriter out = pageContext.getOut();
		try {
			MLS mls = MLS.getInstance(lg, page);
			// The params map collects the values given through setParam and goes with every lookup
			// made by this tag instance.
			String value = mls.getStr(id, defaultValue, params);
			out.print(value);
		} catch (Exception e) {
			logger.error("Mlss error", e);
			out.print("MLSS ERROR !!!");
		}
	}
}
