/*
 * Runs Updater against a stub HTTP server routed at a made-up host, with the database folder and
 * the temp folder inside a TemporaryFolder. The tests cover a full first download checked file by
 * file against versions.dat, a second run that only fetches versions.id, patching one changed
 * file, and the errors for a missing URL and for a host that serves no database.
 */
package com.syviNia.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.StubServers;
import stubs.UpdateServer;

public class UpdaterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private UpdateServer server;
	private File db;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		server = UpdateServer.testDatabase();
		// Requests to this host go to the stub server, which records their paths in
		// server.requests.
		StubServers.route("cdn-updates.example", server);
		db = tmp.newFolder("avdb");
	}

	private Updater updater() throws Exception {
		Updater updater = new Updater();
		updater.setPath(db.getPath());
		updater.setTempPath(tmp.getRoot().getPath());
		updater.setURL("http://cdn-updates.example/x86-apk", null);
		return updater;
	}

	private String md5(String path) throws Exception {
		// Hashes with the server's own md5, so the result has the same form as the sums listed in
		// versions.dat.
		return UpdateServer.md5(Files.readAllBytes(new File(db, path).toPath()));
	}

	/** The files under the test folder that this process holds open. */
	private List<String> openFiles() {
		List<String> open = new ArrayList<String>();
		// Each entry under /proc/self/fd is a symbolic link to a file the process holds open, so
		// this check works on Linux only.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				String target = Files.readSymbolicLink(fd.toPath()).toString();
				if (target.startsWith(tmp.getRoot().getPath()))
					open.add(target);
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return open;
	}

	@Test
	public void bringsTheDatabaseThenFindsItUpToDate() throws Exception {
		Updater.main(new String[] { db.getPath(), "http://cdn-updates.example/x86-apk" });
		for (String line : server.versionsDat().split("\n")) {
			// In each versions.dat line, field 1 is the md5 and field 2 the path under the
			// database folder.
			String[] fields = line.split(" ");
			assertEquals(fields[1], md5(fields[2]));
		}
		assertTrue(new String(Files.readAllBytes(new File(db, "versions.id").toPath())).contains("1002"));

		server.requests.clear();
		// With every file current, execute returns false after fetching versions.id and nothing
		// else.
		assertFalse(updater().execute());
		assertEquals("[/x86-apk/versions.id]", server.requests.toString());
	}

	@Test
	public void patchesAChangedFile() throws Exception {
		File sig = new File(db, "Plugins/virus.sig");
		sig.getParentFile().mkdirs();
		// Seeds the previous version of one file, so the run has to bring it to the current
		// version.
		Files.copy(new File(getClass().getResource("/updatedb/previous/Plugins/virus.sig").toURI()).toPath(), sig.toPath());

		String from = md5("Plugins/virus.sig");
		String to = UpdateServer.md5(Files.readAllBytes(new File(getClass().getResource("/updatedb/current/Plugins/virus.sig").toURI()).toPath()));

		assertTrue(updater().execute());
		assertEquals(to, md5("Plugins/virus.sig"));
		String requests = server.requests.toString();
		// The file is brought over as a patch, whose name carries the old and new md5 in lower
		// case, and not as a whole-file download named with the new md5.
		assertTrue(requests, requests.contains("-" + to.toLowerCase() + "-virus.sig.gzip"));
		assertTrue(requests, requests.contains("/" + from.toLowerCase() + "-"));
		assertFalse(requests, requests.contains("virus.sig." + to));
		// the patched and the downloaded file are closed
		assertEquals("[]", openFiles().toString());
	}

	@Test
	public void refusesAMissingUrlAndAServerWithoutDatabase() throws Exception {
		Updater updater = updater();
		// A null URL fails with MissingParameters.
		updater.setURL(null, null);
		try {
			updater.execute();
			fail();
		} catch (UpdateException e) {
			assertEquals(UpdateException.MissingParameters, e.getCode());
		}
		// A host with no database fails with HTTPIOerror instead of returning false.
		updater.setURL("http://upgrade.lantavia.com/av32bit-arm", null);
		try {
			updater.execute();
			fail();
		} catch (UpdateException e) {
			assertEquals(UpdateException.HTTPIOerror, e.getCode());
		}
	}
}
