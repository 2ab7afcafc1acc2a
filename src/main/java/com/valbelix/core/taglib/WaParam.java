package com.valbelix.core.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Tag param : passe son nom et sa valeur au tag englobant (url, link, include, mls).
 */
public class WaParam extends SimpleTagSupport {

	protected String name;
	protected String value;

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public void doTag() throws JspException, IOException {
		// The nearest enclosing tag of that type, at any depth. A param outside such a tag fails
		// the page.
		WaTagSetter setter = (WaTagSetter) findAncestorWithClass(this, WaTagSetter.class);
		if (setter == null) {
			throw new JspException("param tag outside of a url, link, include or mls tag");
		}
		// name and value are passed as set, null when the attribute was left out.
		setter.setParam(name, value);
	}
}
