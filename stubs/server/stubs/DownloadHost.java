package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the download host of the application updates (www.download-host.example) that
 * ApkDownloaderService reads: /mdm/alphamart/dirlist.txt lists "URL size" for each file added here,
 * and each file is served under /mdm/alphamart/. Every request is recorded in requests as its
 * scheme and path.
 */
public class DownloadHost implements HttpHandler {
	public static final String FOLDER = "/mdm/alphamart/";
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	public DownloadHost add(String name, byte[] data) {
		files.put(name, data);
		return this;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add((exchange instanceof HttpsExchange ? "https " : "http ") + path);
		String name = path.startsWith(FOLDER) ? path.substring(FOLDER.length()) : "";
		if (name.equals("dirlist.txt")) {
			StringBuilder list = new StringBuilder();
			for (Map.Entry<String, byte[]> file : files.entrySet())
				list.append("https://www.download-host.example").append(FOLDER).append(file.getKey()).append(' ').append(file.getValue().length).append('\n');
			StubServers.reply(exchange, 200, list.toString());
		} else if (files.containsKey(name)) {
			StubServers.reply(exchange, 200, files.get(name));
		} else {
			StubServers.reply(exchange, 404, "");
		}
	}
}
