/*
 * Base for the antivirus tests: installs the test signature database, writes files to scan, wires
 * ScanService's binder and waits for screens. Scans and downloads run on background threads, so
 * tests idle the main looper in a loop until the expected screen starts. Every started activity is
 * buffered, so a screen started before it is awaited is not lost. After each test the static
 * running flags are cleared, so one test's scan or update cannot make the next test's scan refuse.
 */
package com.syviNia.antivirus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.syviNia.common.commonGlobalVariables;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** What the antivirus tests share: the test database, files to scan, and waiting for screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AvTest {
	/**
	 * Contents the test database detects; ScanServiceTest expects the names Test.Sample.Threat and
	 * Test.Old.Sample for them.
	 */
	static final String THREAT = "SECURITY-TEST-THREAT-SAMPLE\n";
	static final String OLD_THREAT = "SECURITY-TEST-OLD-SAMPLE\n";

	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Activities drained from the shadow but not yet claimed by a waitForActivity call.
	 */
	private final ArrayList<Intent> started = new ArrayList<Intent>();

	@Before
	public void playableSound() {
		// the infection sound (R.raw.infected) plays as on a device
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void resetStatics() {
		// isRunning and isPaused are set by reflection rather than by plain assignment as
		// UpdateService.isRunning is.
		ReflectionHelpers.setStaticField(ScanService.class, "isRunning", false);
		ReflectionHelpers.setStaticField(ScanService.class, "isPaused", false);
		UpdateService.isRunning = false;
	}

	/** Copies the current test database (src/test/resources/updatedb) into filesDir/avdb, as an update leaves it. */
	void installDatabase() throws Exception {
		File from = new File(getClass().getResource("/updatedb/current/Plugins").toURI());
		File to = new File(commonGlobalVariables.getNewDatabasePath(app), "Plugins");
		to.mkdirs();
		// Files.copy throws if a target file already exists, so this runs at most once per test.
		for (File f : from.listFiles())
			Files.copy(f.toPath(), new File(to, f.getName()).toPath());
		// Scans read the database location from databasePath, so it must point at the copied
		// files.
		prefs.edit().putString("databasePath", commonGlobalVariables.getNewDatabasePath(app)).commit();
	}

	static File write(File dir, String name, String content) throws Exception {
		File file = new File(dir, name);
		// Parent folders are created, so names may include subfolders such as Download/threat.bin.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	/** A started ScanService whose binder the screens that bind to it receive. */
	ServiceController<ScanService> scanService(Intent intent) {
		ServiceController<ScanService> service = Robolectric.buildService(ScanService.class, intent).create();
		// The binder is registered before startCommand, so screens the scan starts and that bind
		// to ScanService reach this instance; the progress screen's Pause and Cancel buttons rely
		// on it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScanService.class),
				service.get().onBind(intent));
		service.startCommand(0, 1);
		return service;
	}

	static Intent scanIntent(int type, String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanService.class);
		// The tests use scan_type 0 for a full scan, 2 for a memory scan and 3 for a folder scan,
		// as the progress titles they check show; scanPath is added only for a given path.
		intent.putExtra("command", 0);
		intent.putExtra("scan_type", type);
		if (path != null)
			intent.putExtra("scanPath", path);
		return intent;
	}

	/** Idles the main looper while background threads work, until the condition holds. */
	static void waitUntil(String what, BooleanSupplier condition) throws Exception {
		// Up to 500 rounds of 20 ms, about ten seconds, before the test fails naming what it
		// waited for.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until an activity of the class is started and returns its intent. */
	Intent waitForActivity(final Class<? extends Activity> cls) throws Exception {
		final Intent[] found = new Intent[1];
		waitUntil(cls.getSimpleName() + " (started: " + started + ")", () -> {
			Intent next;
			// Each round drains every newly started activity into the buffer; only the first match
			// is removed, so two waits for the same class return two successive intents, as with
			// the two threat dialogs in the full scan.
			while ((next = shadowOf(app).getNextStartedActivity()) != null)
				started.add(next);
			for (Iterator<Intent> it = started.iterator(); it.hasNext();) {
				Intent intent = it.next();
				if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
					it.remove();
					found[0] = intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
