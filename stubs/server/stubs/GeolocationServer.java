package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google's wifi geolocation on maps.googleapis.com
 * (https, /maps/api/browserlocation/json?...&wifi=mac:BSSID|ssid:SSID|ss:LEVEL...). It answers from
 * a small table of access points: the first access point of the request found in the table gives
 * {"status":"OK","location":{"lat":..,"lng":..},"accuracy":..}; none gives status ZERO_RESULTS.
 * Each query is recorded.
 */
public class GeolocationServer implements HttpHandler {
	/** BSSID to latitude, longitude, accuracy in metres. */
	public static final Map<String, double[]> ACCESS_POINTS = new LinkedHashMap<String, double[]>();
	static {
		ACCESS_POINTS.put("00:1a:2b:3c:4d:5e", new double[] { 48.8584, 2.2945, 35 });
		ACCESS_POINTS.put("00:1a:2b:3c:4d:6f", new double[] { 51.5007, -0.1246, 20 });
	}

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public static GeolocationServer start() throws Exception {
		StubServers.start();
		GeolocationServer server = new GeolocationServer();
		StubServers.route("maps.googleapis.com", server);
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query);
		for (String param : query.split("&")) {
			if (!param.startsWith("wifi="))
				continue;
			for (String field : URLDecoder.decode(param.substring(5), "UTF-8").split("\\|")) {
				double[] ap = field.startsWith("mac:") ? ACCESS_POINTS.get(field.substring(4).toLowerCase()) : null;
				if (ap != null) {
					StubServers.reply(exchange, 200, "{\"status\":\"OK\",\"location\":{\"lat\":" + ap[0] + ",\"lng\":" + ap[1]
							+ "},\"accuracy\":" + ap[2] + "}");
					return;
				}
			}
		}
		StubServers.reply(exchange, 200, "{\"status\":\"ZERO_RESULTS\"}");
	}
}
