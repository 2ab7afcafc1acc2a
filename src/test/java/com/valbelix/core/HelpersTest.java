/*
 * Checks request helpers through demo actions that print their results as pipe-separated fields:
 * filling a bean from prefixed form fields, cleaning multi-value parameters and stamping saved
 * rows with the site user. The remaining tests call plain utilities directly: lenient parsing with
 * defaults, the parameter map, settings lookup by URI parts, and text cutting.
 */
package com.valbelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valbelix.WebTest;
import com.valbelix.core.taglib.WaFunction;
import com.valbelix.core.tools.Format;
import com.valbelix.core.tools.Util;
import com.valbelix.core.tools.WaParamManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/** Form and parameter helpers, data stamping. */
public class HelpersTest extends WebTest {

	@Test
	public void formToBeanFillsPrefixedFields() throws Exception {
		// Only fields with the f_p_ prefix reach the bean, so f_urlExternal leaves the last field
		// null. createdon is parsed with its companion _pattern parameter, and "1" reads as true.
		assertEquals("/in|2.5|true|2020-01-31|null", get("/demo/page/form.do?f_p_urlInternal=/in&f_p_priority=2.5&f_p_isCurrenturl=1"
				+ "&f_p_createdon=2020-01-31&f_p_createdon_pattern=yyyy-MM-dd&f_urlExternal=other").body());
	}

	@Test
	public void multiValueParamsAreCleaned() throws Exception {
		// Both values of k come back comma-joined, with the markup escaped.
		assertEquals("&lt;b&gt;,c", get("/demo/page/params.do?k=%3Cb%3E&k=c").body());
	}

	@Test
	public void formatFallsBackToDefaults() {
		assertEquals(true, Format.parseBoolean("1", false));
		// Unparsable text gives the default; surrounding spaces are trimmed first, so " 7 " gives
		// 7.
		assertEquals(false, Format.parseBoolean("maybe", false));
		assertEquals(7, Format.parseInt(" 7 ", 0));
		assertEquals(3, Format.parseInt("x", 3));
		assertEquals((byte) 2, Format.parseByte(null, (byte) 2));
		assertEquals(1.5, Format.parseDouble("1.5", 0), 0);
		// When the value does not match the pattern, the fallback string is parsed with the same
		// pattern; a null fallback gives null.
		assertEquals("2021-02-03", new SimpleDateFormat("yyyy-MM-dd").format(Format.parseDate("bad", "dd/MM/yyyy", "03/02/2021")));
		assertNull(Format.parseDate("bad", "dd/MM/yyyy", null));
	}

	@Test
	public void paramManagerReadsStoredValues() {
		WaParamManager params = new WaParamManager();
		// get returns the first value, getM returns all of them, and the typed getters parse the
		// first value or fall back to the default when the key is absent.
		params.put("n", new String[] { "42", "43" });
		assertEquals("42", params.get("n"));
		assertEquals(Arrays.asList("42", "43"), params.getM("n"));
		assertEquals(42, params.getInt("n", 0));
		assertEquals("d", params.get("none", "d"));
		assertNull(params.getM("none"));
		assertEquals(5L, params.getLong("none", 5L));
	}

	@Test
	public void configUriParamFromMostToLeastSpecific() {
		Properties config = new Properties();
		config.setProperty("a.p", "global");
		config.setProperty("a.s.p", "site");
		config.setProperty("a.s.m.x.p", "action");
		// Lookup starts from the key holding every part and drops parts: action x finds a.s.m.x.p,
		// action y falls back to the site key a.s.p, and site t reaches only a.p.
		assertEquals("action", Util.getConfigURIParam(config, "a", "s", "m", "x", "p"));
		assertEquals("site", Util.getConfigURIParam(config, "a", "s", "m", "y", "p"));
		assertEquals("global", Util.getConfigURIParam(config, "a", "t", "m", "x", "p"));
		assertEquals("dflt", Util.getConfigURIParamDef(config, "b", "s", "m", "x", "p", "dflt"));
	}

	@Test
	public void cutAndFunctions() {
		// The cut keeps whole words: ten characters would end inside "chat", so the text stops at
		// "le petit" and gets "..."; shorter text is left unchanged.
		assertEquals("le petit...", Util.cut("le petit chat", 10, true));
		assertEquals("court", Util.cut("court", 10, true));
		assertEquals("", Util.upperCaseFirstChar(""));
		// Each word gets an upper first letter and a lower rest, and the double space is kept.
		assertEquals("Hello  World", WaFunction.upperFirst("hELLO  wORLD"));
		assertEquals("&nbsp;", WaFunction.nullFreeNbsp("<p>&nbsp;</p>"));
		assertEquals(true, WaFunction.contain(new String[] { "a", "b" }, "b"));
	}

	@Test
	public void savedRowsAreStampedWithSiteUser() throws Exception {
		get("/demo/login/as/id/1.do");
		// Logged in as user 1, both user fields of the saved row hold user1; a new client has no
		// session, so they stay null.
		assertEquals("true|true|user1|true|user1", get("/demo/page/stamp.do").body());
		client = newClient();
		assertEquals("true|true|null|true|null", get("/demo/page/stamp.do").body());
	}
}
