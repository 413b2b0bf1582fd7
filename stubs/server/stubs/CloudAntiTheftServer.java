package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the cloud anti-theft command server (gcm-server.example:8080/gcm-demo). /register
 * records the device that signs in and answers signInReply ("1" signs it in); /getnextcall answers
 * the next queued command as "feature status{sync id{minutes to the next call", or "0{0{minutes"
 * when none is queued. push() gives the message the server has the push service deliver.
 */
public class CloudAntiTheftServer implements HttpHandler {
	public final List<Map<String, String>> devices = new ArrayList<Map<String, String>>();
	public final List<String> polls = new ArrayList<String>();
	public String signInReply = "1";
	public int nextRequestMinutes = 1440;
	private final ConcurrentLinkedQueue<int[]> commands = new ConcurrentLinkedQueue<int[]>();

	/** Lines a command up for the device's next poll. */
	public void queue(int featureStatus, int syncId) {
		commands.add(new int[] { featureStatus, syncId });
	}

	/** The push message the server sends for a command. */
	public Map<String, String> push(int featureStatus, int syncId) {
		Map<String, String> push = new HashMap<String, String>();
		push.put("feature_status", String.valueOf(featureStatus));
		push.put("sync_id", String.valueOf(syncId));
		return push;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : StubServers.body(exchange).split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2)
				form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
		}
		if (path.equals("/gcm-demo/register")) {
			devices.add(form);
			StubServers.reply(exchange, 200, signInReply);
		} else if (path.equals("/gcm-demo/getnextcall")) {
			polls.add(form.get("regId"));
			int[] command = commands.poll();
			if (command == null)
				command = new int[] { 0, 0 };
			StubServers.reply(exchange, 200, command[0] + "{" + command[1] + "{" + nextRequestMinutes);
		} else {
			StubServers.reply(exchange, 404, "");
		}
	}
}
