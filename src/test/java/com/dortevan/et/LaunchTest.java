/*
 * Runs Bootstrap end to end against local HTTP and HTTPS servers built by TestSite. Each launch
 * starts Bootstrap main in a child JVM. The test then reads what RecordingApp recorded, or treats
 * a null result as a failed launch. The HTTPS tests put key stores under a temporary user home.
 * The client certificate test also answers the launcher's dialogs from a polling thread. The proxy
 * tests use the site itself as an authenticating proxy and check the settings the app is handed by
 * feeding them to a fresh Bootstrap.
 */
package com.dortevan.et;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.Authenticator.RequestorType;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dortevan.et.bootstrap.EncodingUtil;
import com.dortevan.et.bootstrap.ProxyDetail;
import com.dortevan.et.bootstrap.TargetConfig;
import com.dortevan.et.bootstrap.downloader.ProxyAuthenticator;
import com.dortevan.et.bootstrap.downloader.ResourceDownloader;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

class LaunchTest {

	@TempDir
	Path tmp;

	/**
	 * Binds to loopback on port 0, so the system chooses a free port.
	 */
	private static HttpServer http() throws Exception {
		return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	}

	/**
	 * Where the tests place trusted.cacerts and trusted.clientcerts under a given user home.
	 */
	private Path securityDir(Path home) {
		return home.resolve("AppData/LocalLow/Sun/Java/Deployment/security");
	}

	@Test
	void launchStartsTheAppFromTheCache() throws Exception {
		TestSite site = new TestSite(tmp);
		Path cache = tmp.resolve("my cache");
		Path logs = tmp.resolve("logs");

		// The properties come from RecordingApp's record, so they show the JVM options, class path
		// and arguments the launcher gave it.
		Properties app = site.launch(site.serve(http()), cache, "-Det.dir.log=" + logs);

		assertNotNull(app);
		// The index's resources line, ${cache}/res, arrives with the cache folder substituted,
		// including the space in its name.
		assertEquals(cache + "/res", app.getProperty("et.dir.res"));
		assertEquals("on", app.getProperty("app.flag"));
		// The logging line of the index becomes the logging configuration file, resolved in the
		// cache.
		assertEquals(cache + "/logging.properties", app.getProperty("java.util.logging.config.file"));
		// The class path holds only app.jar from the cache, not the launcher's own class path.
		assertEquals(cache.resolve("app.jar").toString(), app.getProperty("java.class.path"));
		String[] args = app.getProperty("args").split(" ");
		assertEquals("hello", args[0]);
		// The first argument comes from the index's main line; the second is the encoded port,
		// which decodes to 0 for this launch.
		assertEquals(0, new Bootstrap().getServerPortNumber(args[1]));
		assertTrue(Files.isRegularFile(logs.resolve("ETBootstrap0.log")));
	}

	@Test
	void cacheFetchesOnlyChangedFilesAndRefusesABadDigest() throws Exception {
		TestSite site = new TestSite(tmp);
		String url = site.serve(http());
		Path cache = tmp.resolve("cache");
		// The first launch fills the cache, so the next one can be compared against it.
		assertNotNull(site.launch(url, cache));

		site.write("data.txt", "two");
		site.writeIndex();
		site.requests.clear();
		assertNotNull(site.launch(url, cache));
		// Only data.txt changed, so the second launch fetches the index and that file alone; the
		// other files' digests still match their cached copies.
		assertEquals(Arrays.asList("/default.index", "/data.txt"), site.requests);
		assertEquals("two", new String(Files.readAllBytes(cache.resolve("data.txt")), StandardCharsets.UTF_8));

		site.write("data.txt", "three");
		site.writeIndex();
		// The index now records the digest of "three", but the file served differs, so the
		// download fails its digest check.
		site.write("data.txt", "not what the index says");
		assertNull(site.launch(url, cache));
		// The failed launch leaves the cached copy from the previous run unchanged.
		assertEquals("two", new String(Files.readAllBytes(cache.resolve("data.txt")), StandardCharsets.UTF_8));
	}

	@Test
	void httpsTrustsOnlyTheUsersStore() throws Exception {
		TestSite site = new TestSite(tmp);
		Path home = tmp.resolve("home");
		Path serverStore = tmp.resolve("server.jks");
		Path serverCertificate = TestSite.makeKey(serverStore, "server");
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(TestSite.serverContext(serverStore, null)));
		String url = site.serve(server);

		// The server's certificate is self-signed and not yet in the user's store, so the launch
		// fails.
		assertNull(site.launch(url, tmp.resolve("cache"), "-Duser.home=" + home));

		// After the certificate is imported into the user's trusted.cacerts, the same launch
		// succeeds.
		TestSite.trust(serverCertificate, securityDir(home).resolve("trusted.cacerts"));
		assertNotNull(site.launch(url, tmp.resolve("cache"), "-Duser.home=" + home));
	}

	@Test
	void httpsPresentsTheClientCertificateAfterItsPassword() throws Exception {
		TestSite site = new TestSite(tmp);
		Path home = tmp.resolve("home");
		Path serverStore = tmp.resolve("server.jks");
		// The server's certificate is trusted through the user's store for both downloads below.
		TestSite.trust(TestSite.makeKey(serverStore, "server"), securityDir(home).resolve("trusted.cacerts"));
		Path clientTrust = tmp.resolve("clients.jks");

		// BootstrapSSLContext reads user.home when it is first loaded, which is here.
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		try {
			// With no client certificate, a server that only wants one is answered without, after the error dialog.
			answerWhenAsked(null);
			// A null trust store leaves the server with the JDK's default trust, so it wants a
			// client certificate but accepts a connection without one.
			assertTrue(new ResourceDownloader().downloadIndex(clientAuthConfig(site, TestSite.serverContext(serverStore, null), false)));

			// The client key is made directly in the user's trusted.clientcerts, and its
			// certificate is imported into the store the next server trusts.
			TestSite.trust(TestSite.makeKey(securityDir(home).resolve("trusted.clientcerts"), "client"), clientTrust);
			TargetConfig config = clientAuthConfig(site, TestSite.serverContext(serverStore, clientTrust), true);
			// The store password is typed into the dialog, so the launcher can open the client key
			// store.
			answerWhenAsked(TestSite.STORE_PASSWORD);
			assertTrue(new ResourceDownloader().downloadIndex(config));
			// The index is read over a connection that needs a client certificate, and its main
			// line arrives intact.
			assertEquals("com.dortevan.et.RecordingApp hello", config.getAppArgs());
		} finally {
			System.setProperty("user.home", userHome);
		}
	}

	/** Serves site over HTTPS, needing or else only wanting a client certificate; returns its index's config. */
	private TargetConfig clientAuthConfig(TestSite site, SSLContext context, final boolean need) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				// Starts from the context's default parameters and then either needs or only wants
				// client authentication.
				SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
				if (need) {
					parameters.setNeedClientAuth(true);
				} else {
					parameters.setWantClientAuth(true);
				}
				params.setSSLParameters(parameters);
			}
		});
		// serve returns the base URL with a trailing slash, so the index name is appended
		// directly.
		TargetConfig config = new TargetConfig(site.serve(server) + "default.index");
		config.setCacheDir(tmp.resolve("cache").toString());
		return config;
	}

	/** Answers the next dialog with OK, typing password first when it asks for one. */
	private static void answerWhenAsked(final String password) {
		// Polls every 100 ms, up to 300 times (about 30 seconds), and stops after answering one
		// dialog.
		new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				for (Window window : Window.getWindows()) {
					final JOptionPane pane = find(window, JOptionPane.class);
					final JPasswordField field = find(window, JPasswordField.class);
					// Only a showing window that holds a JOptionPane counts; a password field is
					// optional.
					if (window.isShowing() && pane != null) {
						// Swing components are changed on the event dispatch thread, and setting
						// the pane's value closes its dialog.
						SwingUtilities.invokeLater(() -> {
							if (field != null) {
								field.setText(password);
							}
							pane.setValue(JOptionPane.OK_OPTION);
						});
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	/**
	 * Searches depth first and returns the first match in component order, or null when none is
	 * found.
	 */
	private static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void manualProxyAnswersItsChallengeAndIsHandedOn() throws Exception {
		assertFalse(launchThroughProxy(false).isUseSystemProxy());
	}

	@Test
	void systemProxyIsUsedAndHandedOn() throws Exception {
		assertTrue(launchThroughProxy(true).isUseSystemProxy());
	}

	@Test
	void proxyCredentialsGoOnlyToAProxy() {
		ProxyAuthenticator authenticator = new ProxyAuthenticator("proxyuser", "proxy pass");

		// A request from a server gets no credentials.
		assertNull(authenticator.requestPasswordAuthenticationInstance("app.test", null, 80, "http", "test", "basic",
				null, RequestorType.SERVER));
		// A request from a proxy gets the configured user name.
		assertEquals("proxyuser", authenticator.requestPasswordAuthenticationInstance("127.0.0.1", null, 3128, "http",
				"test", "basic", null, RequestorType.PROXY).getUserName());
	}

	/**
	 * Launches http://app.test/, a host only the proxy serves, with proxy credentials; checks and
	 * returns the proxy settings the app reads back from its arguments.
	 */
	private ProxyDetail launchThroughProxy(boolean systemProxy) throws Exception {
		TestSite site = new TestSite(tmp);
		// The site itself acts as the proxy. A proxied request carries the full URL as its URI,
		// and its path still maps into the site folder.
		HttpServer proxy = http();
		site.serve(proxy);
		String port = String.valueOf(proxy.getAddress().getPort());
		// Once this is set, every request without exactly this header gets a 407 answer.
		site.proxyAuthorization = "Basic " + EncodingUtil.base64EncodeString("proxyuser:proxy pass");
		// The user name, host and port are passed base64 encoded, and the password is encrypted
		// with encryptWithDpapi using a null key.
		List<String> properties = new ArrayList<String>(Arrays.asList("-Det.use.proxy=true",
				"-Det.proxy.username=" + EncodingUtil.base64EncodeString("proxyuser"),
				"-Det.proxy.password=" + EncodingUtil.encryptWithDpapi("proxy pass", null)));
		if (systemProxy) {
			// The system proxy variant names the proxy only through the standard http.proxyHost
			// and http.proxyPort properties.
			properties.addAll(Arrays.asList("-Det.use.system.proxy=true", "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port));
		} else {
			properties.addAll(Arrays.asList("-Det.proxy.host=" + EncodingUtil.base64EncodeString("127.0.0.1"),
					"-Det.proxy.port=" + EncodingUtil.base64EncodeString(port)));
		}

		// app.test is reached only through the proxy, so the launch succeeds only if the proxy is
		// used and its challenge is answered.
		Properties app = site.launch("http://app.test/", tmp.resolve("cache"), properties.toArray(new String[0]));

		assertNotNull(app);
		// An absolute URL in the recorded requests shows that app.jar came through the proxy.
		assertTrue(site.requests.contains("http://app.test/app.jar"));
		// The app's proxy properties are copied into this JVM's system properties so that
		// setProxy(true) on a new Bootstrap reads them.
		for (String key : app.stringPropertyNames()) {
			if (key.startsWith("et.use.") || key.startsWith("et.proxy.")) {
				System.setProperty(key, app.getProperty(key));
			}
		}
		Bootstrap launched = new Bootstrap();
		try {
			launched.setProxy(true);
		} finally {
			// Every et. property is cleared even when setProxy throws, so later tests start
			// without them.
			for (String key : app.stringPropertyNames()) {
				if (key.startsWith("et.")) {
					System.clearProperty(key);
				}
			}
		}
		ProxyDetail handed = launched.getProxy();
		// The handed-on settings must decode back to the original host, port and credentials.
		assertEquals("127.0.0.1", handed.getHost());
		assertEquals(port, handed.getPort());
		assertEquals("proxyuser", handed.getUsername());
		assertEquals("proxy pass", handed.getPassword());
		return handed;
	}
}
