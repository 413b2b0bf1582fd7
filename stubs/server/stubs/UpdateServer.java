package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the antivirus database update servers (cdn-updates.example, cdn-repository.example,
 * update.vendor.example, updates-ir.example). It serves the files of a database folder as the
 * updaters read them:
 *   /BASE/versions.id                       the version id as XML
 *   /BASE_ID/versions.dat, /BASE/versions.dat  one line "+ MD5 path size" per file
 *   /BASE/avx/PATH.gzip                     a file, for a server without versioning
 *   /v2/repository/A/B/C/D/NAME.MD5.gzip    a file, found by its MD5
 *   /v1/patches/A/B/C/D/OLD-NEW-NAME.gzip   a BDDIFF10 patch from a file of the previous folder
 * Every request path is recorded in requests. While hold is set, requests for files wait until it
 * is counted down, so that a test can act while an update downloads.
 */
public class UpdateServer implements HttpHandler {
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final TreeMap<String, byte[]> current = new TreeMap<String, byte[]>();
	private final TreeMap<String, byte[]> previous = new TreeMap<String, byte[]>();
	private final String id;
	public volatile CountDownLatch hold;

	public UpdateServer(File currentDir, File previousDir, String id) throws IOException {
		read(currentDir, "", current);
		if (previousDir != null)
			read(previousDir, "", previous);
		this.id = id;
	}

	/** The database test data (src/test/resources/updatedb) as version 1002, with 1001 as previous. */
	public static UpdateServer testDatabase() throws Exception {
		File root = new File(UpdateServer.class.getResource("/updatedb").toURI());
		return new UpdateServer(new File(root, "current"), new File(root, "previous"), "1002");
	}

	private static void read(File dir, String prefix, TreeMap<String, byte[]> files) throws IOException {
		for (File f : dir.listFiles()) {
			if (f.isDirectory())
				read(f, prefix + f.getName() + "/", files);
			else
				files.put(prefix + f.getName(), Files.readAllBytes(f.toPath()));
		}
	}

	public String versionsDat() {
		StringBuilder sb = new StringBuilder();
		for (String path : current.keySet())
			sb.append("+ ").append(md5(current.get(path))).append(' ').append(path).append(' ').append(current.get(path).length).append('\n');
		return sb.toString();
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		if (path.endsWith("/versions.id")) {
			StubServers.reply(exchange, 200, "<?xml version=\"1.0\"?>\n<all>\n<id value=\"" + id + "\"/>\n</all>\n");
		} else if (path.endsWith("/versions.dat")) {
			String dir = path.substring(0, path.length() - "/versions.dat".length());
			if (dir.contains("_") && !dir.endsWith("_" + id))
				StubServers.reply(exchange, 404, "");
			else
				StubServers.reply(exchange, 200, versionsDat());
		} else if (path.contains("/avx/") && path.endsWith(".gzip")) {
			String name = path.substring(path.indexOf("/avx/") + 5, path.length() - 5);
			reply(exchange, current.get(name));
		} else if (path.startsWith("/v2/repository/") && path.endsWith(".gzip")) {
			await(hold);
			String[] parts = path.substring(path.lastIndexOf('/') + 1).split("\\.");
			reply(exchange, find(current, parts[parts.length - 2]));
		} else if (path.startsWith("/v1/patches/") && path.endsWith(".gzip")) {
			String[] parts = path.substring(path.lastIndexOf('/') + 1).split("-");
			byte[] from = find(previous, parts[0]);
			byte[] to = find(current, parts[1]);
			reply(exchange, from == null || to == null ? null : patch(from, to));
		} else {
			StubServers.reply(exchange, 404, "");
		}
	}

	private static void await(CountDownLatch latch) {
		try {
			if (latch != null)
				latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void reply(HttpExchange exchange, byte[] data) throws IOException {
		if (data == null) {
			StubServers.reply(exchange, 404, "");
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		gzip.close();
		StubServers.reply(exchange, 200, out.toByteArray());
	}

	private static byte[] find(TreeMap<String, byte[]> files, String md5) {
		for (byte[] data : files.values()) {
			if (md5(data).equalsIgnoreCase(md5))
				return data;
		}
		return null;
	}

	/** A BDDIFF10 patch of one control block: the byte differences over the common length, then the rest of the new file. */
	static byte[] patch(byte[] from, byte[] to) {
		int common = Math.min(from.length, to.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = new byte[0x50];
		System.arraycopy("BDDIFF10".getBytes(), 0, header, 0, 8);
		System.arraycopy(digest(from), 0, header, 0x10, 16);
		System.arraycopy(digest(to), 0, header, 0x20, 16);
		number(header, 0x30, 24);
		number(header, 0x38, common);
		number(header, 0x40, to.length - common);
		number(header, 0x48, to.length);
		byte[] control = new byte[24];
		number(control, 0, common);
		number(control, 8, to.length - common);
		out.write(header, 0, header.length);
		out.write(control, 0, control.length);
		for (int i = 0; i < common; i++)
			out.write(to[i] - from[i]);
		out.write(to, common, to.length - common);
		return out.toByteArray();
	}

	private static void number(byte[] buf, int offset, long value) {
		for (int i = 0; i < 8; i++)
			buf[offset + i] = (byte) (value >>> (i * 8));
	}

	private static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String md5(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest(data))
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
