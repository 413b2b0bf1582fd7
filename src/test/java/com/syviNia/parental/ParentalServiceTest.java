/*
 * Checks how ParentalService handles modes, how it restarts after boot, how the licence gate shuts
 * it down, and how it blocks applications left unchosen in ApplicationList. Modes arrive as the
 * isRunning and parental_mode extras built by mode(), and the service mirrors the current mode in
 * the static ParentalService.parentalMode. Application blocking is driven by usage events:
 * toFront() adds a MOVE_TO_FOREGROUND event and advances the main looper so the service's timed
 * check sees it and, for a blocked package, starts the home screen.
 */
package com.syviNia.parental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.HashMap;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.R;

@RunWith(RobolectricTestRunner.class)
public class ParentalServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * isRunning false stops the service; parental_mode picks what is blocked, which the tests use
	 * as 1 for websites, 2 for applications and 3 for both.
	 */
	private static Intent mode(boolean isRunning, int mode) {
		return new Intent().putExtra("isRunning", isRunning).putExtra("parental_mode", mode);
	}

	@Test
	public void modeStartsAndStopsTheServiceAndTheLicenceGateTurnsItOff() {
		// The mode dialog: "both" starts it, "off" stops it.
		ServiceController<ParentalService> service = Robolectric.buildService(ParentalService.class, mode(true, 3));
		// Start ids 1 and 2 go to the same controller, so the second command reaches the running
		// instance rather than a new one.
		service.create().startCommand(0, 1);
		assertEquals(3, ParentalService.parentalMode);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		service.withIntent(mode(false, 0)).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals(0, ParentalService.parentalMode);

		// After boot the receiver starts it again with the stored mode.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("parentalLockState", true).putInt("parental_mode", 2).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(ParentalService.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("isRunning", false));
		assertEquals(2, restart.getIntExtra("parental_mode", 0));
		// Started with no extras (anti-theft Block), it runs in the stored mode.
		Robolectric.buildService(ParentalService.class).create().startCommand(0, 1);
		assertEquals(2, ParentalService.parentalMode);

		// The licence gate turns parental control off and disables the boot receiver.
		commonGlobalVariables.BlockApplication(app);
		Intent stop = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(ParentalService.class, stop);
		service.create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("parentalLockState", true));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("parental_mode", 9));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, ParentalBroadcastReceiver.class)));
	}

	/**
	 * Registers a package with a label, so the application list and the block toast can show its
	 * name.
	 */
	private void install(String packageName, String label) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = packageName;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = packageName;
		pi.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	/** Brings a package to the front and lets the service look; returns what it started. */
	private Intent toFront(String packageName) {
		// The main looper is advanced before and after the event is added, giving the service's
		// timed check a chance to run; null is returned when the service started nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
		shadowOf(usm).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void anApplicationSwitchedOffIsBlockedOnlyWhileTheModeIncludesApplications() {
		install("com.example.game", "Game");
		install("com.example.notes", "Notes");
		// Clicking the notes row stores true under its package in applicationPreference, which
		// keeps it allowed; the game, left unchosen, is the one that gets blocked.
		ListView list = (ListView) Robolectric.buildActivity(ApplicationList.class).setup().get().findViewById(R.id.lvApplicationList);
		for (int i = 0; i < list.getCount(); i++) {
			if ("com.example.notes".equals(((HashMap<?, ?>) list.getItemAtPosition(i)).get("package"))) {
				list.performItemClick(null, i, i);
			}
		}
		assertTrue(app.getSharedPreferences("applicationPreference", Context.MODE_PRIVATE).getBoolean("com.example.notes", false));

		ServiceController<ParentalService> service = Robolectric.buildService(ParentalService.class, mode(true, 2));
		service.create().startCommand(0, 1);
		// In application mode the game is sent to the home screen, and a toast names it by its
		// label.
		Intent home = toFront("com.example.game");
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals("Game is blocked by parental control.", ShadowToast.getTextOfLatestToast());
		assertNull(toFront("com.example.notes"));

		// Switching the same service to website-only mode lets the game through.
		service.withIntent(mode(true, 1)).startCommand(0, 2);
		assertNull(toFront("com.example.game"));
		// The service is destroyed so that its timed checks stop.
		service.destroy();
	}
}
