/*
 * Checks the captcha image, the container's 404 and 403 pages, and the init class run at start-up.
 * The captcha word is kept in the session and checked against the image request. Captcha keeps its
 * settings in static fields that request parameters change, so the second test puts them back in
 * finally for the other tests.
 */
package com.valbelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbelix.WebTest;
import com.valbelix.core.tools.Captcha;
import com.valbelix.init.DemoInit;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Captcha, start-up, and the 404 and 403 pages of the container. */
public class StartTest extends WebTest {

	@Test
	public void captchaAnswersJpegAndKeepsWord() throws Exception {
		HttpResponse<byte[]> r = getBytes("/tools/captcha/displayCaptcha.do");
		assertEquals(200, r.statusCode());
		// FF D8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, r.body()[0]);
		assertEquals((byte) 0xD8, r.body()[1]);
		String word = (String) session().getAttribute("captcha");
		// Five characters from a set without I, O, Z, 0 and 1.
		assertTrue(word, word.matches("[A-HJ-NP-Y2-9]{5}"));
	}

	@Test
	public void captchaParametersAndSettingsShapeIt() throws Exception {
		config().setProperty("captcha.height", "60");
		try {
			// Query parameters set the letter count, rotation, margin and width, while the height
			// comes from the captcha.height setting.
			HttpResponse<byte[]> r = getBytes("/tools/captcha/displayCaptcha.do?cpt_nbrOfRandomLetters=7&cpt_rotationRange=0.5&cpt_horizMargin=10&cpt_width=200");
			assertEquals(7, ((String) session().getAttribute("captcha")).length());
			assertEquals(200, ImageIO.read(new ByteArrayInputStream(r.body())).getWidth());
			assertEquals(60, ImageIO.read(new ByteArrayInputStream(r.body())).getHeight());
			// The parameters stay in Captcha's static fields after the request.
			assertEquals(0.5, Captcha.getRotationRange(), 0);
			assertEquals(10f, Captcha.getHorizMargin(), 0);
		} finally {
			config().remove("captcha.height");
			// Puts back the values the first test expects, such as five letters.
			Captcha.setNbrOfRandomLetters(5);
			Captcha.setRotationRange(3.0);
			Captcha.setHorizMargin(20f);
			Captcha.setWidth(150);
			Captcha.setHeight(80);
		}
	}

	@Test
	public void unknownActionGives404Page() throws Exception {
		HttpResponse<String> r = get("/nosite/nomodule/noaction.do");
		assertEquals(404, r.statusCode());
		assertTrue(r.body().contains("Error 404"));
		assertEquals(404, get("/demo/page/nothing.do").statusCode());
		// A path too short to hold site, module and action is also a 404.
		assertEquals(404, get("/tooshort.do").statusCode());
	}

	@Test
	public void directJspGives403Page() throws Exception {
		HttpResponse<String> r = get("/layout.jsp");
		// JSP files requested directly are refused by the container.
		assertEquals(403, r.statusCode());
		assertTrue(r.body().contains("Error 403"));
	}

	@Test
	public void startupCreatesInitClasses() {
		// DemoInit records the webapp folder when the start-up code creates it.
		assertEquals("target/test-webapp", DemoInit.started);
	}
}
