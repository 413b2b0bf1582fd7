package com.syviNia.antiTheftCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.GCMIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.CloudAntiTheftServer;

@RunWith(RobolectricTestRunner.class)
public class MainIntentServiceTest {
	private CloudAntiTheftServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = CloudRegistrationTest.cloudServer();
		app = RuntimeEnvironment.getApplication();
	}

	/** The push service delivers the server's message as the system would. */
	private void push(Map<String, String> message) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		for (Map.Entry<String, String> field : message.entrySet())
			intent.putExtra(field.getKey(), field.getValue());
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		CloudRegistrationTest.runNextService(GCMIntentService.class);
	}

	/** The alarm that sign-in arms goes off and starts the poll. */
	private void poll() throws Exception {
		commonGlobalVariables.setAlarm(app);
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		CloudRegistrationTest.runNextService(GetNextCallFromServerService.class);
	}

	@Test
	public void alarmSoundByPushStopsByPoll() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});

		push(server.push(2, 41));
		Intent command = CloudRegistrationTest.runNextService(MainIntentService.class);
		assertEquals(4, command.getIntExtra("command", 0));
		assertEquals(41, command.getIntExtra("sync_id", 0));
		assertTrue(players.get(0).isPlaying());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_scream_enabled", false));

		server.queue(-2, 42);
		poll();
		assertEquals(5, CloudRegistrationTest.runNextService(MainIntentService.class).getIntExtra("command", 0));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("is_scream_enabled", true));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}
}
