/*
 * Intent service that reads a command number and sync id, logs them and runs the matching action.
 * Locate stores LOCATE_START and the sync id before starting the location flow. Lock and wipe
 * delegate to AntiTheftFunctioning. The alarm commands set IS_SCREAM_ENABLED and then start or
 * stop one looping player, held in a static field so it outlives a single intent.
 */
package com.syviNia.antiTheftCloud;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;

/**
 * Carries out a command of the cloud anti-theft server (extras "command" and "sync_id") with the
 * anti-theft parts: 1 locate (the position is mailed), 2 lock (the lock overlay), 3 wipe (with device
 * admin), 4 alarm sound, 5 alarm sound off.
 */
public class MainIntentService extends IntentService {
	public static final int LOCATE = 1;
	public static final int LOCK = 2;
	public static final int WIPE = 3;
	public static final int SCREAM = 4;
	public static final int SCREAM_OFF = 5;
	/**
	 * Static so that a later SCREAM_OFF intent finds the player an earlier SCREAM started; null
	 * means no sound is playing.
	 */
	private static MediaPlayer screamPlayer;

	public MainIntentService() {
		super("MainIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int command = intent.getIntExtra("command", 0);
		int sync_id = intent.getIntExtra("sync_id", 0);
		WriteLogToFile.write_general_log("MainIntentService - Command = " + command + " Sync Id = " + sync_id, this);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Unknown commands, including 0 from a missing extra, do nothing beyond the log line.
		switch (command) {
		case LOCATE:
			editor.putBoolean(commonGlobalVariables.LOCATE_START, true);
			editor.putInt(commonGlobalVariables.LOCATE_SYNC_ID, sync_id);
			editor.commit();
			new AntiTheftFunctioning(this).locateDevice();
			break;
		case LOCK:
			new AntiTheftFunctioning(this).lockDevice();
			break;
		case WIPE:
			new AntiTheftFunctioning(this).wipeData();
			break;
		case SCREAM:
			editor.putBoolean(commonGlobalVariables.IS_SCREAM_ENABLED, true).commit();
			scream();
			break;
		case SCREAM_OFF:
			editor.putBoolean(commonGlobalVariables.IS_SCREAM_ENABLED, false).commit();
			if (screamPlayer != null) {
				screamPlayer.stop();
				screamPlayer.release();
				screamPlayer = null;
			}
			break;
		}
	}

	/*
	 * Plays the alarm sound at full alarm volume until the alarm sound off command.
	 */
	private void scream() {
		// A second SCREAM while the sound plays does nothing, so players do not pile up.
		if (screamPlayer != null)
			return;
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Flag 0 raises the volume without showing the volume panel or playing a feedback sound.
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		try {
			MediaPlayer player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setDataSource(this, Settings.System.DEFAULT_ALARM_ALERT_URI);
			player.setLooping(true);
			player.prepare();
			player.start();
			// Stored only after start succeeds, so a failed setup leaves the field null and a
			// later SCREAM tries again.
			screamPlayer = player;
		} catch (Exception e) {
			WriteLogToFile.write_general_log("MainIntentService - alarm sound: " + e.getMessage(), this);
		}
	}
}
