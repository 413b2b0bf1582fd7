package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's web services on db.vendor.example and db.antitheft.example
 * (/mwscnew/*.asp): the anti-theft state (chkatservices1.asp, over https), the recovery key
 * (chkstdkeyforandroidpasscode.asp, partner/partnerpasscode.asp, over https), the locate mail
 * (antitheftmobile_locateemail.asp), the SIM change mail (antitheftmobile_simchange.asp) and the
 * intruder image upload (antitheftmobile_intruderimage.asp). Each request is recorded with its
 * form fields and whether it came over https, and answered with answer, "1" (accepted) unless a
 * test sets another.
 */
public class VendorServer implements HttpHandler {
	public static class Request {
		public final String host;
		public final String path;
		public final Map<String, String> fields;
		public final boolean https;

		Request(String host, String path, Map<String, String> fields, boolean https) {
			this.host = host;
			this.path = path;
			this.fields = fields;
			this.https = https;
		}
	}

	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	public volatile String answer = "1";

	/** Starts the servers and answers for both hosts. */
	public static VendorServer start() throws Exception {
		StubServers.start();
		VendorServer server = new VendorServer();
		StubServers.route("db.vendor.example", server);
		StubServers.route("db.antitheft.example", server);
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : StubServers.body(exchange).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		requests.add(new Request(exchange.getRequestHeaders().getFirst("Host"), exchange.getRequestURI().getPath(), fields, exchange instanceof HttpsExchange));
		StubServers.reply(exchange, 200, answer);
	}

	/** The first request to the path, waiting up to 10 s for it; null if none came. */
	public Request await(String path) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			synchronized (requests) {
				for (Request request : requests)
					if (request.path.equals(path))
						return request;
			}
			Thread.sleep(10);
		}
		return null;
	}
}
