/*
 * Runs the three updater thread classes directly against stub HTTP servers that serve a test
 * database, and collects every Bundle each thread posts to a main-looper Handler. A run ends when
 * the newest Bundle has a "status" key; earlier Bundles carry a percentage and the name of the
 * file being fetched. The checks compare the installed Plugins files byte for byte with the
 * shipped test copies and check the stored databasePath. They also cover a second run with nothing
 * to fetch, a damaged file and a stalled download, and end by loading the result into the BDAVSDK
 * engine to scan a sample.
 */
package com.syviNia.antivirus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lantavia.antimalware.BDAVSDK;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;

import stubs.StubServers;
import stubs.UpdateServer;

/** The updater threads, started as UpdateService starts them once the licence check passed. */
public class UpdaterThreadsTest extends AvTest {
	private UpdateServer server;
	private final List<Bundle> messages = new ArrayList<Bundle>();
	/**
	 * Messages are appended on the main looper thread; msg.obj is cast to Bundle, so any other
	 * object posted here would throw.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add((Bundle) msg.obj);
		}
	};
	private String avdb;

	@Before
	public void servers() throws Exception {
		StubServers.start();
		server = UpdateServer.testDatabase();
		// All three hosts are routed to the same stub, so every updater variant gets the same
		// database.
		for (String host : new String[] { "cdn-updates.example", "cdn-repository.example", "update.vendor.example" })
			StubServers.route(host, server);
		avdb = commonGlobalVariables.getNewDatabasePath(app);
	}

	/** Runs the thread and returns the Bundle that ends it. */
	private Bundle run(Thread updater) throws Exception {
		// Cleared before each run so that the last element is this run's end, not the end of an
		// earlier run.
		messages.clear();
		updater.start();
		// Progress Bundles lack "status", so the wait ends at the first Bundle that has one.
		waitUntil("the updater's end", () -> !messages.isEmpty() && messages.get(messages.size() - 1).containsKey("status"));
		return messages.get(messages.size() - 1);
	}

	private void assertDatabase() throws Exception {
		for (String name : new String[] { "virus.sig", "trojan.sig" }) {
			// The expected bytes come from the resource copies under /updatedb/current/Plugins.
			File shipped = new File(getClass().getResource("/updatedb/current/Plugins/" + name).toURI());
			assertArrayEquals(name, Files.readAllBytes(shipped.toPath()), Files.readAllBytes(new File(avdb, "Plugins/" + name).toPath()));
		}
		// A successful update must also leave databasePath pointing at avdb.
		assertEquals(avdb, prefs.getString("databasePath", null));
	}

	@Test
	public void normalUpdaterBringsChangedFilesOnceAndTheEngineLoadsThem() throws Exception {
		Bundle end = run(new UpdaterThreadForNormal(handler, avdb, UpdateService.updateURLforNORMAL, app.getCacheDir().getPath(), app));
		assertEquals("update", end.getString("status"));
		assertEquals("The update has finished.", end.getString("message"));
		assertTrue(messages.get(0).getInt("percentage") > 0);
		assertTrue(messages.get(0).getString("message").endsWith(".sig"));
		assertDatabase();
		// The versions.dat saved under the old database path must match the server's list apart
		// from surrounding whitespace; the next run compares against it.
		assertEquals(server.versionsDat().trim(), new String(Files.readAllBytes(new File(commonGlobalVariables.getOldDatabasePath(app), "versions.dat").toPath())).trim());

		server.requests.clear();
		end = run(new UpdaterThreadForNormal(handler, avdb, UpdateService.updateURLforNORMAL, app.getCacheDir().getPath(), app));
		// With the saved list equal to the server's, the second run fetches no repository files at
		// all.
		assertEquals("The database is already up to date.", end.getString("message"));
		assertFalse(server.requests.toString(), server.requests.toString().contains("/v2/repository/"));

		// The engine loads the updated avdb; it must name the sample Test.Sample.Threat and return
		// null for the clean file.
		BDAVSDK engine = new BDAVSDK();
		engine.init(avdb, app.getCacheDir().getPath());
		assertEquals("Test.Sample.Threat", engine.scanFile(write(app.getFilesDir(), "sample.bin", THREAT).getPath()));
		assertEquals(null, engine.scanFile(write(app.getFilesDir(), "clean.bin", "clean").getPath()));
	}

	@Test
	public void vendorAndIranUpdatersBringTheSameDatabase() throws Exception {
		// UpdaterThread takes its base URL as given; the request log shows versions.id was fetched
		// under that path.
		Bundle end = run(new UpdaterThread(handler, avdb, "http://cdn-updates.example/x86-apk", app.getCacheDir().getPath(), app));
		assertEquals("The update has finished.", end.getString("message"));
		assertDatabase();
		assertTrue(server.requests.contains("/x86-apk/versions.id"));

		// Removing the database and its preference first makes assertDatabase check only files
		// that the next run writes.
		WriteLogToFile.deletefile(new File(avdb));
		prefs.edit().remove("databasePath").commit();
		new File(avdb).mkdirs();
		server.requests.clear();
		// the files come over https
		List<String> overHttps = Collections.synchronizedList(new ArrayList<String>());
		// Wraps the stub to record the paths that arrive over HTTPS, then serves them as usual.
		StubServers.route("update.vendor.example", exchange -> {
			if (exchange instanceof HttpsExchange)
				overHttps.add(exchange.getRequestURI().getPath());
			server.handle(exchange);
		});
		end = run(new UpdaterThreadForIRAN(handler, avdb, UpdateService.updateURLforIRAN, app.getCacheDir().getPath(), app));
		assertEquals("The update has finished.", end.getString("message"));
		assertDatabase();
		assertTrue(server.requests.contains("/av32bit-arm/versions.dat"));
		assertTrue(overHttps.toString(), overHttps.toString().contains("/v2/repository/"));
	}

	private Thread updater(boolean iran) {
		if (iran)
			return new UpdaterThreadForIRAN(handler, avdb, UpdateService.updateURLforIRAN, app.getCacheDir().getPath(), app);
		return new UpdaterThreadForNormal(handler, avdb, UpdateService.updateURLforNORMAL, app.getCacheDir().getPath(), app);
	}

	@Test
	public void aDamagedFileEndsTheUpdateInAnErrorAndComesAgainNextTime() throws Exception {
		// Gzipped text that differs from the listed file, so the fetched virus.sig cannot match
		// its entry in versions.dat.
		ByteArrayOutputStream other = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(other);
		gzip.write("other content".getBytes("UTF-8"));
		gzip.close();
		// virus.sig comes with other content than versions.dat lists, as after a damaged download
		HttpHandler damaged = exchange -> {
			if (exchange.getRequestURI().getPath().contains("/virus.sig."))
				StubServers.reply(exchange, 200, other.toByteArray());
			else
				server.handle(exchange);
		};
		for (boolean iran : new boolean[] { false, true }) {
			// the last update's list names a file more than the server's
			String zero = " 00000000000000000000000000000000 Plugins/";
			// The saved list also names gone.sig, which the server's list lacks; both variants
			// must still fail on the damaged file and then finish on the next run.
			write(new File(commonGlobalVariables.getOldDatabasePath(app)), "versions.dat", "+" + zero + "trojan.sig 1\n+" + zero + "virus.sig 1\n+" + zero + "gone.sig 1\n");
			StubServers.route("cdn-repository.example", damaged);
			StubServers.route("update.vendor.example", damaged);
			// The damaged handler is on both the repository host and the vendor host, so each
			// variant meets it; both routes are restored before the second run.
			assertEquals("error", run(updater(iran)).getString("status"));
			StubServers.route("cdn-repository.example", server);
			StubServers.route("update.vendor.example", server);
			assertEquals("The update has finished.", run(updater(iran)).getString("message"));
			assertDatabase();
		}
	}

	@Test
	public void aStalledDownloadEndsInAnError() throws Exception {
		server.hold = new CountDownLatch(1);
		Thread updater = updater(false);
		try {
			updater.start();
			// The held server never completes the download; join waits up to 40 seconds for the
			// thread to give up on its own.
			updater.join(40000);
		} finally {
			// The latch is released even if join throws, so the stub's handler threads are never
			// left blocked.
			server.hold.countDown();
		}
		// The stalled run must end in an error Bundle, not a finished one.
		waitUntil("the error", () -> !messages.isEmpty() && "error".equals(messages.get(messages.size() - 1).getString("status")));
	}
}
