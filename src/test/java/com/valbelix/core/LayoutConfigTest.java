/*
 * Checks the nearest layout for a page and WaProperties, the settings file reader. The web test
 * shows a page wrapped by its folder's layout, and a session switch to print mode. The file tests
 * write app.cfg into a temp folder and load it with load, then check variable expansion, lookup by
 * context parts, reload and save.
 */
package com.valbelix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbelix.WebTest;
import com.valbelix.core.tools.WaProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Layouts and settings. */
public class LayoutConfigTest extends WebTest {

	@Test
	public void nearestLayoutAndItsAttributes() throws Exception {
		String body = get("/demo/deco/show.do").body();
		// The deco folder's own layout wraps the page and supplies its attribute.
		assertEquals("DECO Deco blue\n", body);
		get("/demo/deco/printMode.do");
		// After printMode in the same session, the same page renders with the print layout
		// instead.
		assertEquals("PRINT\n", get("/demo/deco/show.do").body());
	}

	private static WaProperties load(Path dir, String text) throws Exception {
		// Written in ISO-8859-1, the encoding the saved file is read back with.
		Files.write(dir.resolve("app.cfg"), text.getBytes(StandardCharsets.ISO_8859_1));
		return new WaProperties("app", "missing", dir.toString());
	}

	@Test
	public void variablesAndContextKeys() throws Exception {
		Path dir = Files.createTempDirectory("cfg");
		// VAR. lines define variables used as $name$, and one variable may use another: path
		// expands through logs and root to /data/logs/app.log; defaults are expanded too.
		WaProperties config = load(dir, "VAR.root=/data\nVAR.logs=$root$/logs\npath=$logs$/app.log\n"
				+ "menu.shop.cart.view.title=view\nmenu.shop.title=shop\nmenu.title=all\n");
		assertEquals("/data/logs/app.log", config.getProperty("path"));
		assertEquals("/data/x", config.getProperty("none", "$root$/x"));
		// Each # takes the given parts, with fallback to shorter keys: shop/cart/view matches the
		// full key, shop/cart/list only menu.shop.title, and blog/post/list only menu.title.
		assertEquals("view", config.getProperty("menu.#.title", "shop", "cart", "view"));
		assertEquals("shop", config.getProperty("menu.#.title", "shop", "cart", "list"));
		assertEquals("all", config.getProperty("menu.##.title", "blog", "post", "list"));
		assertEquals("all", config.getProperty("menu.#.title", "blog", "post", "list"));
		assertEquals(new File(dir.toFile(), "app.cfg").getPath(), new File(config.getPathName()).getPath());
	}

	@Test
	public void reloadAndSaveKeepComments() throws Exception {
		Path dir = Files.createTempDirectory("cfg");
		WaProperties config = load(dir, "# titre été\na=1\nb=2\n");
		// The file is changed on disk after loading, so reload must pick up b=3.
		Files.write(dir.resolve("app.cfg"), "# titre été\na=1\nb=3\n".getBytes(StandardCharsets.ISO_8859_1));
		config.reload();
		assertEquals("3", config.getProperty("b"));
		config.setProperty("a", "C:\\dir");
		config.setProperty("c", "nouveau é");
		config.save();
		// Save keeps the comment line, ends lines with CRLF, turns backslashes into slashes and
		// appends the new key at the end.
		assertEquals("# titre été\r\na=C:/dir\r\nb=3\r\nc=nouveau é\r\n", new String(Files.readAllBytes(dir.resolve("app.cfg")), StandardCharsets.ISO_8859_1));
		config.reload();
		assertEquals("nouveau é", config.getProperty("c"));
		assertNull(config.getProperty("d"));
	}
}
