/*
 * Rewrites test-site page URLs and stores a discriminant on the request.
 */
package com.valbelix.core.mlrs;

import javax.servlet.http.HttpServletRequest;

/** The test site's URL rules: demo/page/show/name/<x> is written /produits/<x>.do */
public class MlrsRules {

	public String getDiscriminant(String url) {
		return "";
	}

	public void setDiscriminant(String discriminant, HttpServletRequest req) {
		req.setAttribute("discriminant", discriminant);
	}

	public String ruleDemoPageShow(String url) {
		int pos = url.lastIndexOf('/');
		// Keeps the text after the last slash, minus its last three characters:
		// "demo/page/show/name/chaise.do" gives "/produits/" + format("chaise") + ".do".
		return "/produits/" + MlrsUrlUtils.format(url.substring(pos + 1, url.length() - 3)) + ".do";
	}

	public String ruleDefault(String url) {
		return null;
	}
}
