/*
 * Tests the login service against a local HTTP server started fresh for each test. The server
 * counts requests, decodes the form body and grants access with a far-future expiry only to
 * reader/secret. service() points a new service at that server and installs a listener that
 * records the outcome in mResult, which waitForResult polls. The second test seeds stored
 * credentials to show that an expired stored login goes back to the server, while an unexpired one
 * succeeds without a request.
 */
package com.sollario.subscriptionservice.subscription.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollario.subscriptionservice.subscription.component.Listeners;
import com.sollario.subscriptionservice.subscription.service.thirdparty.sollario.SollaRioService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SollaRioServiceTest {

	private HttpServer mServer;
	private int mRequests;
	private String mResult;

	/** Accepts reader/secret until the end of 2099 and refuses every other account. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; service() reads it back from getAddress().
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/login", exchange -> {
			// Lets the tests tell whether a login actually reached the server.
			mRequests++;
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
			// The whole body is URL-decoded before the substring checks, so encoded characters in
			// the form still match.
			String form = URLDecoder.decode(body.toString("UTF-8"), "UTF-8");
			boolean valid = form.contains("username=reader") && form.contains("password=secret");
			// Both answers use status 200, so a refusal shows up only as access false in the JSON.
			byte[] answer = (valid ? "{\"access\":true,\"expiryDate\":\"2099-12-31T00:00:00\"}" : "{\"access\":false}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		mServer.start();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once; each test gets its own server from startServer.
		mServer.stop(0);
	}

	private SollaRioService service() {
		SollaRioService service = new SollaRioService(RuntimeEnvironment.getApplication(), null);
		// Replaced after construction so that every login request goes to the local server.
		service.mRootUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/login";
		service.mExternalListener = listener();
		return service;
	}

	private Listeners.Listener_SubscriptionLogin listener() {
		// Resets mResult to null, which waitForResult treats as "no answer yet".
		mResult = null;
		return new Listeners.Listener_SubscriptionLogin() {
			public void successful() { mResult = "successful"; }
			public void failed(SubscriptionService.LOGIN_FAILURE reason) { mResult = reason.name(); }
		};
	}

	private void waitForResult() throws InterruptedException {
		// Polls at most 200 times at 25 ms, about five seconds, idling the main looper so that
		// posted callbacks run.
		for (int i = 0; i < 200 && mResult == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void readsTheLoginAnswer() throws Exception {
		SollaRioService service = service();
		service.login("reader", "wrong", listener());
		waitForResult();
		assertEquals("FAILED_BAD_USERPASS", mResult);

		// There is no wait here, so the empty password must be refused at once, before any request
		// is made.
		service.login("reader", "", listener());
		assertEquals("FAILED_NO_PASSWORD", mResult);

		service.login("reader", "secret", listener());
		waitForResult();
		assertEquals("successful", mResult);
		assertTrue(service.isLoggedIn);
	}

	@Test
	public void refusesAnExpiredStoredLogin() throws Exception {
		// A stored login whose expiry has passed. The stored user is not accepted by the server,
		// so revalidation sends exactly one request and fails.
		RuntimeEnvironment.getApplication().getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE).edit()
				.putBoolean("access", true).putString("expires", "2001-01-01T00:00:00")
				.putString("user", "former").putString("password", "secret").commit();
		SollaRioService service = service();
		service.loadUserCredentials();
		waitForResult();
		assertEquals(1, mRequests);
		assertEquals("FAILED_BAD_USERPASS", mResult);

		// Only the expiry changes, now to a future date. The stored login succeeds immediately
		// with no wait, and the request count stays at 1.
		RuntimeEnvironment.getApplication().getSharedPreferences("sollaRioLogin", Context.MODE_PRIVATE).edit()
				.putString("expires", "2099-01-01T00:00:00").commit();
		service = service();
		service.loadUserCredentials();
		assertEquals("successful", mResult);
		assertEquals(1, mRequests);
	}
}
