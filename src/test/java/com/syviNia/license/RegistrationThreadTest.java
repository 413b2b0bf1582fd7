/*
 * Runs RegistrationThread against a stub server routed at the registration URL. It checks the
 * single reply posted to a main-looper handler and the query string that was sent. The handler
 * copies each message because the original is recycled after dispatch. run joins the thread and
 * then drains the looper, so the reply has arrived before it is read.
 */
package com.syviNia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.LicenceServer;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RegistrationThreadTest {
	private Context context;
	private final List<Message> replies = new ArrayList<Message>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			replies.add(Message.obtain(msg));
		}
	};

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	private static void route(HttpHandler handler) throws Exception {
		StubServers.start();
		// StubServers.start runs first so the host and path the thread requests can be routed to
		// the given handler.
		StubServers.route("db.vendor.example/mwscnew/androidregistration.asp", handler);
	}

	private Message run(int request) throws InterruptedException {
		// The last argument, 2, appears as type=2 in the request URL checked below.
		RegistrationThread thread = new RegistrationThread(context, handler, request, 2);
		thread.start();
		// The join is capped at 30 s, so a hung thread fails the size check instead of blocking
		// the run.
		thread.join(30000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, replies.size());
		return replies.get(0);
	}

	@Test
	public void registrationIsSentAndRefusedAsAnInvalidKey() throws Exception {
		LicenceServer server = new LicenceServer();
		route(server);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("kflk", "ABCD-1234")
				.putString("user_name", "Ann Lee").putString("user_email", "ann@example.org")
				.putString("user_mobile_number", "5550123").putString("user_country", "Norway").commit();

		Message reply = run(RegistrationThread.REQUEST_REGISTER);

		assertEquals(-14, reply.what);
		assertEquals(1005, reply.arg1);
		String request = server.requests.get(0);
		assertTrue(request, request.startsWith("/mwscnew/androidregistration.asp?key=ABCD-1234&request=0&type=2&pid=5IB"));
		// Form values are URL-encoded: the space in the user name becomes + and @ becomes %40.
		assertTrue(request, request.contains("user_name=Ann+Lee&user_email=ann%40example.org&user_mobile_number=5550123&user_country=Norway"));
		// A refused registration must not store ktlk.
		assertEquals(null, PreferenceManager.getDefaultSharedPreferences(context).getString("ktlk", null));
	}

	@Test
	public void aServerErrorIsReportedAsUnknown() throws Exception {
		route(new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				StubServers.reply(exchange, 500, "down");
			}
		});
		// An HTTP 500 for request code 1 must come back as what -1.
		assertEquals(-1, run(1).what);
	}
}
