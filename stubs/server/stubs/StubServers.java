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
 * Stand-in for the servers the app talks to: HTTP servers on 127.0.0.1:80 and 127.0.0.1:8080 (the
 * cloud anti-theft server's port) and one HTTPS server on 127.0.0.1:443 (key from the keystore the
 * build makes, system property stub.keystore). The hosts file stubs/hosts points every host name of
 * the code at 127.0.0.1; each request is handed to the stand-in registered for its Host header.
 */
public class StubServers {
	private static final Map<String, HttpHandler> routes = sharedRoutes();
	private static HttpServer http;
	private static HttpsServer https;

	/*
	 * Plain tests and Robolectric tests load this class in different class loaders of one JVM: all
	 * copies share one route table, kept in the system properties, and the servers of the first.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, HttpHandler> sharedRoutes() {
		synchronized (System.getProperties()) {
			if (!System.getProperties().containsKey("stubs.routes"))
				System.getProperties().put("stubs.routes", new ConcurrentHashMap<String, HttpHandler>());
			return (Map<String, HttpHandler>) System.getProperties().get("stubs.routes");
		}
	}

	/** Starts the servers once per JVM. */
	public static void start() throws Exception {
		synchronized (System.getProperties()) {
			if (!System.getProperties().containsKey("stubs.started")) {
				startServers();
				System.getProperties().put("stubs.started", "true");
			}
		}
	}

	private static void startServers() throws Exception {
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
