/*
 * Base class for the integration tests: the first test class to run starts one embedded Jetty
 * server with the web application on a free localhost port and seeds the database, and later
 * classes find server already set and reuse it. JUnit creates one test object per test method, so
 * each gets its own HttpClient and cookie store, and a session lasts across that method's
 * requests. Redirects are not followed, so tests can read status 302 and the Location header.
 * Other helpers send requests relative to base, find the server-side session by the client's
 * JSESSIONID, and run Hibernate work in a transaction of its own.
 */
package com.valbelix;

import com.valbelix.core.hibernate.HibernateUtil;
import com.valbelix.core.tools.WaConfigContext;
import com.valbelix.core.tools.WaProperties;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.hibernate.Session;
import org.junit.BeforeClass;

/**
 * The application as web.xml joins it, in Jetty on a free localhost port; started once for all tests.
 * Its web root is src/main/webapp with the test site's JSPs (src/test/webapp) laid over it.
 */
public abstract class WebTest {
	protected static Server server;
	protected static WebAppContext context;
	/**
	 * Scheme, host and port with no trailing slash, so paths given to get start with "/".
	 */
	protected static String base;
	protected HttpClient client = newClient();

	@BeforeClass
	public static synchronized void startApp() throws Exception {
		// Static guard plus synchronized: one server per JVM, however many test classes run.
		if (server != null) {
			return;
		}
		// Order matters: the main web root is copied first and the test one over it with
		// REPLACE_EXISTING, so a test file wins over a main file at the same path.
		copyTree(Paths.get("src/main/webapp"), Paths.get("target/test-webapp"));
		copyTree(Paths.get("src/test/webapp"), Paths.get("target/test-webapp"));
		copyTree(Paths.get("target/test-classes/com/valbelix/init"), Paths.get("target/test-build/classes/com/valbelix/init"));
		// Jetty's slf4j binding needs a newer slf4j than Hibernate's
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		// Port 0 lets the system choose a free port; the real one is read back once the server has
		// started.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase("target/test-webapp");
		context.addOverrideDescriptor("src/test/config/override-web.xml");
		// Parent-first class loading makes the application use the classes of the test classpath,
		// so config() and inTransaction in the tests reach the same static state the running
		// application uses.
		context.setParentLoaderPriority(true);
		context.setConfigurations(new Configuration[] { new AnnotationConfiguration(), new WebInfConfiguration(),
				new WebXmlConfiguration(), new JettyWebXmlConfiguration() });
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
		// Runs only on the first call, since later calls return at the guard.
		Seed.load();
	}

	private static void copyTree(Path from, Path to) throws IOException {
		if (!Files.exists(from)) {
			return;
		}
		// Files.walk gives the root before its contents, so each directory is created before the
		// files under it; a missing source tree is skipped.
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	protected static HttpClient newClient() {
		// The CookieManager keeps JSESSIONID between this client's requests; Redirect.NEVER leaves
		// each 302 to the test.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER).build();
	}

	protected HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	protected HttpResponse<byte[]> getBytes(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	protected HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The server side session of this test's client. */
	protected HttpSession session() {
		// Throws NoSuchElementException if this client has no JSESSIONID cookie yet, so a request
		// that opens a session must come first.
		String id = ((CookieManager) client.cookieHandler().get()).getCookieStore().getCookies().stream()
				.filter(c -> c.getName().equals("JSESSIONID")).findFirst().get().getValue();
		// The cookie value goes through the id manager to get the id the session handler stores
		// sessions under.
		return context.getSessionHandler().getSession(context.getSessionHandler().getSessionIdManager().getId(id));
	}

	protected static WaProperties config() {
		return WaConfigContext.getInstance().getMainConfigFile();
	}

	/** Runs the work in a transaction of its own and closes the session. */
	protected interface Work<T> {
		T apply(Session session) throws Exception;
	}

	/**
	 * The query's answer once it is neither null nor 0: a page's transaction commits after its
	 * layout is sent, so the client can be ahead of it.
	 */
	protected static <T> T committed(Work<T> query) throws Exception {
		// Polls up to 100 more times, 20 ms apart (about two seconds), while the answer is null or
		// Long 0; a count query returning 0L, then 1L once the page's transaction commits, stops
		// the loop. After the last try the answer is returned as it is, even if still null or 0.
		T result = inTransaction(query);
		for (int i = 0; i < 100 && (result == null || Long.valueOf(0).equals(result)); i++) {
			Thread.sleep(20);
			result = inTransaction(query);
		}
		return result;
	}

	/**
	 * Begins, applies the work, commits; if the work throws, the commit is skipped, the exception
	 * propagates, and the session is still closed in finally.
	 */
	protected static <T> T inTransaction(Work<T> work) throws Exception {
		try {
			HibernateUtil.beginTransaction();
			T result = work.apply(HibernateUtil.getSession());
			HibernateUtil.commitTransaction();
			return result;
		} finally {
			HibernateUtil.closeSession();
		}
	}
}
