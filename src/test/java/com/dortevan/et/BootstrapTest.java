/*
 * Checks Bootstrap from outside. It runs its main in a separate JVM and reads the port an app is
 * handed, using the transfer key that a private method supplies. It connects a host Bootstrap and
 * an app Bootstrap over a local socket and follows their messages through blocking queues. It also
 * checks the inputs and roles launch refuses before it starts the app from a TestSite.
 */
package com.dortevan.et;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dortevan.et.bootstrap.BootstrapListener;
import com.dortevan.et.bootstrap.EncodingUtil;
import com.sun.net.httpserver.HttpServer;

class BootstrapTest {

	@TempDir
	Path tmp;

	@Test
	void withoutTargetUrlMainPrintsUsageOnly() throws Exception {
		Path output = tmp.resolve("out.txt");
		Path cache = tmp.resolve("cache");

		// With only a cache folder and no target URL, main exits with 0, prints usage that names
		// -Det.target.url=, and never creates the cache folder.
		assertEquals(0, TestSite.runMain(output, "-Det.dir.cache=" + cache));

		assertTrue(new String(Files.readAllBytes(output), StandardCharsets.UTF_8).contains("-Det.target.url="));
		assertFalse(Files.exists(cache));
	}

	@Test
	void portIsHandedOnUnderTheTransferKeyOnly() throws Exception {
		// getKeyParts is private and is reached by reflection; its long array, encoded by
		// EncodingUtil, gives the transfer key bytes.
		Method keyParts = Bootstrap.class.getDeclaredMethod("getKeyParts");
		keyParts.setAccessible(true);
		byte[] transferKey = EncodingUtil.encodeLongArray((long[]) keyParts.invoke(new Bootstrap())).getBytes();

		String encrypted = EncodingUtil.encryptWithDpapi("4321", transferKey);

		assertEquals(4321, new Bootstrap().getServerPortNumber(encrypted));
		// A port encrypted under the transfer key decodes to 4321, while decrypting it with any
		// other key gives null.
		assertNull(EncodingUtil.decryptWithDpapi(encrypted, "another key".getBytes()));
	}

	/** Records each message and, for the host, hands it on to onAppMessage as EmbeddedLaunch does. */
	private static BootstrapListener recorder(final BlockingQueue<String> messages, final Bootstrap host) {
		return new BootstrapListener() {
			public void onAppMessage(String msg) {
				messages.add(msg);
				// The app side passes a null host, so its messages are only queued.
				if (host != null) {
					host.onAppMessage(msg);
				}
			}

			public void onAppDisconnected(boolean isTimeout) {
				messages.add("disconnected");
			}
		};
	}

	@Test
	void hostAndAppExchangeSessionIdAndReady() throws Exception {
		Bootstrap host = new Bootstrap();
		host.setFXTSessionID("S-42");
		BlockingQueue<String> hostReceived = new LinkedBlockingQueue<String>();
		// listenToClientApp returns the port the app then connects to.
		int port = host.listenToClientApp(recorder(hostReceived, host));

		Bootstrap app = new Bootstrap();
		BlockingQueue<String> appReceived = new LinkedBlockingQueue<String>();
		assertEquals(0, app.connectToServerApp(port, recorder(appReceived, null)));
		app.sendToApp(Bootstrap.MESSAGE_REQUEST_SESSIONID);
		// The host answers the request with "SID:" followed by the session id set on it.
		assertEquals("SID:S-42", appReceived.poll(10, TimeUnit.SECONDS));
		app.sendToApp(Bootstrap.MESSAGE_APP_READY);

		// The host sees the request before READY:, in the order the app sent them.
		assertEquals("RID:", hostReceived.poll(10, TimeUnit.SECONDS));
		assertEquals("READY:", hostReceived.poll(10, TimeUnit.SECONDS));

		// Closing the app's private socket directly must make the host's listener report a
		// disconnect.
		Field appSocket = Bootstrap.class.getDeclaredField("appSocket");
		appSocket.setAccessible(true);
		((Socket) appSocket.get(app)).close();
		assertEquals("disconnected", hostReceived.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void launchAsksForTheRoleIndexRefusesBadInputAndRunsTheApp() throws Exception {
		TestSite site = new TestSite(tmp);
		String url = site.serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
		String cache = tmp.resolve("cache").toString();
		Bootstrap bootstrap = new Bootstrap();

		// An empty cache folder makes launch return -1 before any request reaches the site.
		assertEquals(-1, bootstrap.launch("", url, null));
		assertTrue(site.requests.isEmpty());

		bootstrap.setUserRole("Trader");
		assertEquals(-1, bootstrap.launch(cache, url, null));
		// The role "Trader" is requested as /trader.index, which the site lacks, so launch returns
		// -1.
		assertEquals(Arrays.asList("/trader.index"), site.requests);

		bootstrap.setUserRole("default");
		assertEquals(-1, bootstrap.launch(cache, url, null));
		// The role "default" is refused with -1 without a further request, so the count stays at
		// 1.
		assertEquals(1, site.requests.size());

		// RecordingApp writes more to its standard output than a pipe holds before it records.
		assertEquals(0, new Bootstrap().launch(cache, url, null));
		// recorded waits up to about 20 seconds for the file and fails if it never appears.
		assertNotNull(TestSite.recorded(tmp.resolve("cache")));
	}
}
