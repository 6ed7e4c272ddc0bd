/*
 * Builds a throwaway site folder and serves it from a local HTTP or HTTPS server. Each request it
 * receives is recorded, and it can demand proxy credentials. It also runs Bootstrap main in a
 * child JVM, waits for RecordingApp's record, and uses keytool and the JDK's SSL factories to make
 * key stores and server contexts. The index's digests come from the files present when writeIndex
 * runs, so tests change a file and then rewrite the index, or do so in the other order to force a
 * mismatch.
 */
package com.dortevan.et;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.bind.DatatypeConverter;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

/**
 * A served folder with an index, RecordingApp in app.jar, a logging file and a data file; it
 * records each request URI and, with proxyAuthorization set, answers as a proxy that asks for it.
 */
class TestSite {

	/**
	 * Used as the password of every store and key that keytool makes, and to load them again.
	 */
	static final String STORE_PASSWORD = "secret123";

	final Path root;
	final Path site;
	/**
	 * Synchronized because the server's handler threads add to the list while tests read or clear
	 * it.
	 */
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Volatile because the handler thread reads it while tests set it.
	 */
	volatile String proxyAuthorization = null;

	TestSite(Path root) throws Exception {
		this.root = root;
		this.site = Files.createDirectories(root.resolve("site"));
		// The jar holds only RecordingApp.class, copied from the test classes under its package
		// path.
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(site.resolve("app.jar")));
				InputStream app = RecordingApp.class.getResourceAsStream("RecordingApp.class")) {
			jar.putNextEntry(new JarEntry("com/dortevan/et/RecordingApp.class"));
			copy(app, jar);
		}
		write("logging.properties", ".level=INFO");
		write("data.txt", "one");
		writeIndex();
	}

	void write(String path, String text) throws IOException {
		Files.write(site.resolve(path), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Writes the five settings and then one line per file with its SHA-256 in lower-case hex. The
	 * digests describe the files as they are at the time of the call.
	 */
	void writeIndex() throws Exception {
		StringBuilder index = new StringBuilder("main=com.dortevan.et.RecordingApp hello\nclasspath=app.jar\n"
				+ "jvmargs=-Dapp.flag=on\nlogging=logging.properties\nresources=${cache}/res\n");
		for (String path : Arrays.asList("app.jar", "logging.properties", "data.txt")) {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(site.resolve(path)));
			index.append(path).append('=').append(DatatypeConverter.printHexBinary(digest).toLowerCase()).append('\n');
		}
		write("default.index", index.toString());
	}

	/** Serves the folder from server, started here; returns its base URL. */
	String serve(HttpServer server) {
		// The raw request URI is recorded, so a proxied request appears as an absolute URL, while
		// a direct one appears as a path such as /app.jar.
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			// substring(1) drops the leading slash, so /data.txt maps to site/data.txt.
			Path file = site.resolve(exchange.getRequestURI().getPath().substring(1));
			String expected = proxyAuthorization;
			if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"test\"");
				// A length of -1 sends the answer with no body.
				exchange.sendResponseHeaders(407, -1);
			} else if (Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		String scheme = server instanceof HttpsServer ? "https" : "http";
		// The URL uses the loopback address and ends with a slash, so callers append file names to
		// it.
		return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * Runs Bootstrap main as a user does; returns what the app recorded, or null when main fails.
	 */
	Properties launch(String url, Path cache, String... properties) throws Exception {
		// Removing the old record makes recorded wait for the record from this launch.
		Files.deleteIfExists(cache.resolve("res").resolve("record.properties"));
		List<String> all = new ArrayList<String>(Arrays.asList(properties));
		all.add("-Det.target.url=" + url);
		all.add("-Det.dir.cache=" + cache);
		// main's output goes to main.out in the root folder; any exit code other than 0 counts as
		// a failed launch.
		if (runMain(root.resolve("main.out"), all.toArray(new String[0])) != 0) {
			return null;
		}
		return recorded(cache);
	}

	/** Waits for the app to record in <cache>/res and returns what it recorded. */
	static Properties recorded(Path cache) throws Exception {
		Path record = cache.resolve("res").resolve("record.properties");
		// Polls up to 200 times at 100 ms (about 20 seconds); if the file is still missing,
		// opening it throws.
		for (int i = 0; i < 200 && !Files.exists(record); i++) {
			Thread.sleep(100);
		}
		Properties recorded = new Properties();
		try (InputStream is = Files.newInputStream(record)) {
			recorded.load(is);
		}
		return recorded;
	}

	static int runMain(Path output, String... properties) throws Exception {
		// Runs Bootstrap in a new JVM with the same java binary and the test class path. The
		// properties come before the class name, so they become JVM -D options.
		List<String> command = new ArrayList<String>(Arrays.asList(javaTool("java"), "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(properties));
		command.add(Bootstrap.class.getName());
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
		// A process still running after 60 seconds is killed, and the second waitFor returns its
		// exit code.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return process.waitFor();
	}

	static void keytool(String... arguments) throws Exception {
		// Every call passes -noprompt and the shared store password; the output is discarded and
		// the exit code must be 0.
		List<String> command = new ArrayList<String>(Arrays.asList(javaTool("keytool"), "-noprompt", "-storepass", STORE_PASSWORD));
		command.addAll(Arrays.asList(arguments));
		assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}

	/** Makes a key pair in store, for 127.0.0.1, and exports its certificate to <store>.cer. */
	static Path makeKey(Path store, String alias) throws Exception {
		Files.createDirectories(store.getParent());
		keytool("-genkeypair", "-keystore", store.toString(), "-storetype", "JKS", "-keypass", STORE_PASSWORD,
				"-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias, "-ext", "san=ip:127.0.0.1");
		// For example, server.jks exports its certificate to server.jks.cer beside it.
		Path certificate = store.resolveSibling(store.getFileName() + ".cer");
		keytool("-exportcert", "-keystore", store.toString(), "-alias", alias, "-file", certificate.toString());
		return certificate;
	}

	static void trust(Path certificate, Path store) throws Exception {
		Files.createDirectories(store.getParent());
		keytool("-importcert", "-keystore", store.toString(), "-storetype", "JKS", "-alias", "trusted",
				"-file", certificate.toString());
	}

	static SSLContext serverContext(Path keyStore, Path trustStore) throws Exception {
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(load(keyStore), STORE_PASSWORD.toCharArray());
		TrustManagerFactory trusts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null trust store makes the factory use the JDK's default trusted certificates.
		trusts.init(trustStore == null ? null : load(trustStore));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trusts.getTrustManagers(), null);
		return context;
	}

	private static KeyStore load(Path store) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream is = Files.newInputStream(store)) {
			keyStore.load(is, STORE_PASSWORD.toCharArray());
		}
		return keyStore;
	}

	private static String javaTool(String name) {
		// Resolves the tool in the bin folder of the running Java installation.
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + name;
	}

	/**
	 * Copies until end of stream and leaves both streams open for the caller to close.
	 */
	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
	}
}
