package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to: one HTTP server on 127.0.0.1:80 and one HTTPS server
 * on 127.0.0.1:443 (key from the keystore the build makes, system property stub.keystore). The
 * hosts file stubs/hosts points every host name of the code at 127.0.0.1; each request is handed to
 * the stand-in registered for its Host header.
 */
public class StubServers {
	private static final Map<String, HttpHandler> routes = sharedRoutes();
	private static HttpServer http;
	private static HttpsServer https;

	/**
	 * The route table and the servers are one per JVM, also when test class loaders (Robolectric's
	 * sandbox and the plain one) each load a copy of this class: the first copy's table is kept in
	 * the system properties.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, HttpHandler> sharedRoutes() {
		synchronized (System.getProperties()) {
			Object table = System.getProperties().get("stubs.routes");
			if (table == null) {
				table = new ConcurrentHashMap<String, HttpHandler>();
				System.getProperties().put("stubs.routes", table);
			}
			return (Map<String, HttpHandler>) table;
		}
	}

	/** Starts both servers once per JVM. */
	public static synchronized void start() throws Exception {
		if (http != null || System.getProperties().putIfAbsent("stubs.started", Boolean.TRUE) != null)
			return;
		HttpHandler dispatcher = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String host = exchange.getRequestHeaders().getFirst("Host");
				host = host == null ? "" : host.replaceFirst(":\\d+$", "");
				HttpHandler handler = routes.get(host);
				try {
					if (handler == null)
						reply(exchange, 404, "no stand-in for " + host);
					else
						handler.handle(exchange);
				} catch (RuntimeException e) {
					reply(exchange, 500, String.valueOf(e));
				}
			}
		};
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", dispatcher);
		http.start();
		String keystore = System.getProperty("stub.keystore");
		if (keystore != null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream(keystore), "changeit".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", dispatcher);
			https.start();
		}
	}

	/** Registers the stand-in that answers for the given host name. */
	public static void route(String host, HttpHandler handler) {
		routes.put(host, handler);
	}

	public static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0)
			out.write(buffer, 0, len);
		return out.toString("UTF-8");
	}

	public static void reply(HttpExchange exchange, int code, String text) throws IOException {
		reply(exchange, code, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange exchange, int code, byte[] data) throws IOException {
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
