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
 * Stand-in for the servers the app talks to: HTTP servers on 127.0.0.1:80 and :8080, one HTTPS server
 * on 127.0.0.1:443 (key from the keystore the build makes, system property stub.keystore). The
 * hosts file stubs/hosts points every host name of the code at 127.0.0.1; each request is handed to
 * the stand-in registered for its Host header, or for its host and path ("host/path/start"),
 * the longest match first. Robolectric loads its own copy of this class for each test class, so
 * the servers and their routes are kept once per JVM, in the system properties.
 */
public class StubServers {
	private static final String ROUTES = "stubs.StubServers.routes";

	@SuppressWarnings("unchecked")
	private static Map<String, HttpHandler> routes() {
		return (Map<String, HttpHandler>) System.getProperties().get(ROUTES);
	}

	/** Starts both servers once per JVM. */
	public static void start() throws Exception {
		synchronized (System.getProperties()) {
			if (routes() == null) {
				Map<String, HttpHandler> routes = new ConcurrentHashMap<String, HttpHandler>();
				listen(routes);
				System.getProperties().put(ROUTES, routes);
			}
		}
	}

	private static void listen(final Map<String, HttpHandler> routes) throws Exception {
		HttpHandler dispatcher = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String host = exchange.getRequestHeaders().getFirst("Host");
				String target = (host == null ? "" : host.replaceFirst(":\\d+$", "")) + exchange.getRequestURI().getPath();
				HttpHandler handler = null;
				String match = "";
				for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
					String key = route.getKey();
					if (key.length() > match.length() && (target.equals(key) || target.startsWith(key.contains("/") ? key : key + "/"))) {
						match = key;
						handler = route.getValue();
					}
				}
				try {
					if (handler == null)
						reply(exchange, 404, "no stand-in for " + target);
					else
						handler.handle(exchange);
				} catch (RuntimeException e) {
					reply(exchange, 500, String.valueOf(e));
				}
			}
		};
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", dispatcher);
		http.start();
		HttpServer http8080 = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		http8080.createContext("/", dispatcher);
		http8080.start();
		String keystore = System.getProperty("stub.keystore");
		if (keystore != null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream(keystore), "changeit".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			// sets up the JDK's TLS now: at a first handshake under Robolectric, whose Conscrypt comes first, it fails
			ssl.createSSLEngine();
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", dispatcher);
			https.start();
		}
	}

	/** Registers the stand-in that answers for a host name, or for a host and the paths under a path ("host/path"). */
	public static void route(String host, HttpHandler handler) {
		routes().put(host, handler);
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
