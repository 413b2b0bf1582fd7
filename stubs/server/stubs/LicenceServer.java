package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the vendor's licence server (registration and licence check, RegistrationThread's
 * http://db.vendor.example/mwscnew/androidregistration.asp). It always refuses: every request is
 * answered with 1005, an invalid licence key. Each request is recorded as "path?form".
 */
public class LicenceServer implements HttpHandler {
	public static final String INVALID_KEY = "1005";
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestURI().getPath() + "?" + StubServers.body(exchange));
		StubServers.reply(exchange, 200, INVALID_KEY);
	}
}
