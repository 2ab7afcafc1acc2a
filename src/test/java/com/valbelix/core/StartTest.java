package com.valbelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbelix.WebTest;

import java.net.http.HttpResponse;

import org.junit.Test;

/** J2, J13 and the container's answers of issue 3: captcha, 404, 403, start-up. */
public class StartTest extends WebTest {

	@Test
	public void captchaAnswersJpegAndKeepsWord() throws Exception {
		HttpResponse<byte[]> r = getBytes("/tools/captcha/displayCaptcha.do");
		assertEquals(200, r.statusCode());
		assertEquals((byte) 0xFF, r.body()[0]);
		assertEquals((byte) 0xD8, r.body()[1]);
		String word = (String) session().getAttribute("captcha");
		assertTrue(word, word.matches("[A-Z0-9]{5}"));
	}

	@Test
	public void unknownActionGives404Page() throws Exception {
		HttpResponse<String> r = get("/nosite/nomodule/noaction.do");
		assertEquals(404, r.statusCode());
		assertTrue(r.body().contains("Error 404"));
	}

	@Test
	public void directJspGives403Page() throws Exception {
		HttpResponse<String> r = get("/layout.jsp");
		assertEquals(403, r.statusCode());
		assertTrue(r.body().contains("Error 403"));
	}
}
