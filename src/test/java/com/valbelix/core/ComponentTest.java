package com.valbelix.core;

import static org.junit.Assert.assertTrue;

import com.valbelix.WebTest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Components, slots and back links. */
public class ComponentTest extends WebTest {

	@Test
	public void includeRunsComponentWithParams() throws Exception {
		String body = get("/demo/page/parts.do").body();
		assertTrue(body, body.contains("[hello Ann0 demo\n]"));
		assertTrue(body, body.contains("[hello Bob2 demo\n]"));
		// An unknown component action is reported inside the page rather than failing the whole
		// page.
		assertTrue(body, body.contains("Action nope not found in lookup/execute component action"));
		assertTrue(body, body.contains("[slot s1\n]"));
		// the page's own attributes are back after the components
		assertTrue(body, body.contains("[]["));
		// the include's params stay out of the page's own
		assertTrue(body, body.contains("[p]"));
	}

	@Test
	public void backLinkLeadsToRememberedUri() throws Exception {
		// The id in the back link can be negative, so the pattern accepts a leading minus. The
		// same id is then replayed under another page.
		Matcher back = Pattern.compile("/demo/page/silent/back/(-?[0-9]+)\\.do").matcher(get("/demo/page/links.do").body());
		assertTrue(back.find());
		// Following the id from parts.do must lead back to links.do, the page that made the link.
		String body = get("/demo/page/parts/back/" + back.group(1) + ".do").body();
		assertTrue(body, body.contains("back /demo/page/links.do"));
	}
}
