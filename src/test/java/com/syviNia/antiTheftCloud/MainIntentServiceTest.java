/*
 * Tests remote anti-theft commands end to end. A command reaches the app either as a push
 * broadcast handled by GCMIntentService or through the poll that the alarm starts in
 * GetNextCallFromServerService; either path starts MainIntentService with a command number, which
 * the test runs and checks. setUp gives each test a fresh stub server, and the push and poll
 * helpers feed it in. The effects are then read from shared preferences, the window manager, a
 * media player, the device-policy shadow, the stub mail server and the rescheduled alarm.
 */
package com.syviNia.antiTheftCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.syviNia.antiTheft.DeviceBlockOverlayService;
import com.syviNia.antiTheft.EmailSendActivity;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanEncoder;
import com.syviNia.locationtracker.services.LocateService;
import com.syviNia.mainTab.GCMIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.CloudAntiTheftServer;
import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class MainIntentServiceTest {
	private CloudAntiTheftServer server;
	private Application app;
	private SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		// A new stub server and device ID for every test, so commands queued by one test never
		// reach another.
		server = CloudRegistrationTest.cloudServer();
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The push service delivers the server's message as the system would. */
	private void push(Map<String, String> message) throws Exception {
		// The category must be the app's package name for the app's push receiver to take the
		// broadcast; each message field becomes a string extra.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		for (Map.Entry<String, String> field : message.entrySet())
			intent.putExtra(field.getKey(), field.getValue());
		app.sendBroadcast(intent);
		// The receiver starts GCMIntentService, which is run here; the MainIntentService it starts
		// is left for the test to run.
		CloudRegistrationTest.runNextService(GCMIntentService.class);
	}

	/** The alarm that sign-in arms goes off and starts the poll. */
	private AlarmManager poll() throws Exception {
		// Arms the alarm as sign-in does, then fires its PendingIntent at once rather than
		// waiting; the manager is returned so callers can inspect the alarm rescheduled by the
		// poll.
		commonGlobalVariables.setAlarm(app);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		CloudRegistrationTest.runNextService(GetNextCallFromServerService.class);
		return alarms;
	}

	@Test
	public void lockByPushShowsTheOverlayAndLocateByPollMailsThePosition() throws Exception {
		// The pushed message built from 1 and 51 must lead MainIntentService to command 2, which
		// sets custom_screenlock and starts the lock overlay.
		push(server.push(1, 51));
		assertEquals(2, CloudRegistrationTest.runNextService(MainIntentService.class).getIntExtra("command", 0));
		assertTrue(pref.getBoolean("custom_screenlock", false));
		// The service MainIntentService started for the lock is built and started by hand; it must
		// add exactly one view to the window manager.
		Intent lock = shadowOf(app).getNextStartedService();
		DeviceBlockOverlayService overlay = Robolectric.buildService(DeviceBlockOverlayService.class, lock).create()
				.startCommand(0, 1).get();
		assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(overlay.getSystemService(Context.WINDOW_SERVICE))).getViews().size());

		// The mail server starts before the poll, and email_address_locate names the recipient the
		// decoded mail must carry.
		VendorServer mail = VendorServer.start();
		pref.edit().putString("email_address_locate", "owner@example.com").commit();
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// A recent GPS fix at 12.5, 77.25 with both providers on; these coordinates must reappear
		// in the maps query of the mail.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(12.5);
		fix.setLongitude(77.25);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// Queued 8 with sync ID 52: the poll must start command 1 and store 52 as locate_sync_id.
		server.queue(8, 52);
		poll();
		assertEquals(1, CloudRegistrationTest.runNextService(MainIntentService.class).getIntExtra("command", 0));
		assertEquals(52, pref.getInt("locate_sync_id", 0));
		// Locating and then sending the mail run as two further services, in that order.
		CloudRegistrationTest.runNextService(LocateService.class);
		CloudRegistrationTest.runNextService(EmailSendActivity.class);
		String para1 = mail.await("/mwscnew/antitheftmobile_locateemail.asp").fields.get("para1");
		// para1 arrives encoded; decoded it must hold the address, the device ID and the maps
		// link, joined by a brace character.
		assertTrue(para1, EscanEncoder.androidDecode(para1).matches("owner@example.com\\{356938035643809\\{http://maps.google.co.in/maps\\?q=12.5,77.25"));
	}

	@Test
	public void featureStatusBitsStartTheirCommandsAndMinusTwoStopsTheAlarm() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The default alarm sound gets a 1000 ms duration and no prepare delay so the scream
		// player can prepare and play; the listener keeps every player created.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The app's admin receiver is made active so the wipe is allowed; the test expects exactly
		// one wipe call.
		shadowOf(dpm).setActiveAdmin(new ComponentName(app, DeviceAdminEscanReceiver.class));

		// The status value 6 with sync ID 41 must start two commands in turn: 4 carrying sync_id
		// 41, then 3, which starts the alarm sound and sets is_scream_enabled.
		push(server.push(6, 41));
		Intent scream = CloudRegistrationTest.runNextService(MainIntentService.class);
		assertEquals(4, scream.getIntExtra("command", 0));
		assertEquals(41, scream.getIntExtra("sync_id", 0));
		assertEquals(3, CloudRegistrationTest.runNextService(MainIntentService.class).getIntExtra("command", 0));
		assertTrue(players.get(0).isPlaying());
		assertTrue(pref.getBoolean("is_scream_enabled", false));
		assertEquals(1, shadowOf(dpm).getWipeCalledTimes());

		// Queued -2 with a 30-minute next request: the poll must start command 5, which clears
		// is_scream_enabled and releases the player to END, and must rearm the alarm at 30 × 60 ×
		// 1000 = 1,800,000 ms.
		server.queue(-2, 42);
		server.nextRequestMinutes = 30;
		AlarmManager alarms = poll();
		assertEquals(5, CloudRegistrationTest.runNextService(MainIntentService.class).getIntExtra("command", 0));
		assertFalse(pref.getBoolean("is_scream_enabled", true));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(30 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
	}
}
