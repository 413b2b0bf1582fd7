/*
 * Drives the scan schedule screen through its preference listeners and checks the alarms it
 * registers with the shadowed AlarmManager. It then fires those alarms to follow control into the
 * services and screens they start. Helpers find an alarm by the action of its saved intent, call a
 * preference's change listener directly as if the user picked a value, and send an alarm's
 * PendingIntent before reading the service its receiver started. One test follows a daily scan
 * from the time choice to its report and then disables it; the other follows a weekly update that
 * is skipped during a scan, and the reminder that opens the app.
 */
package com.syviNia.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;

import com.syviNia.license.License;
import com.syviNia.mainTab.R;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

public class ScheduleTest extends AvTest {
	/**
	 * Every helper queries the shadow of this one service, so alarms the activity sets are visible
	 * here.
	 */
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	/**
	 * Searches all scheduled alarms and returns the first whose saved intent has the given action,
	 * or null when none does; the tests rely on null to prove an alarm was cancelled.
	 */
	private ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		}
		return null;
	}

	/**
	 * Calls the change listener without going through the preference UI; a key with no preference
	 * or no listener ends in a NullPointerException.
	 */
	private static void choose(Scan_Schedule_Pref_Activity settings, String key, String value) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	/** Fires the alarm and returns the service its receiver started. */
	private Intent fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		// The broadcast is delivered on the main looper, so without idling no service would have
		// been started yet and getNextStartedService would return null.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void scheduledScanRunsAtTheChosenTimeUntilDisabled() throws Exception {
		installDatabase();
		Scan_Schedule_Pref_Activity settings = Robolectric.buildActivity(Scan_Schedule_Pref_Activity.class).setup().get();
		choose(settings, "scan_mode", "2");
		Preference time = settings.findPreference("scan_time");
		// The click makes the activity call showDialog; its id is read back below to build the
		// same dialog.
		time.getOnPreferenceClickListener().onPreferenceClick(time);
		// Robolectric's showDialog drops the Bundle: build the picker as showDialog(id, bundle) does
		Bundle shown = new Bundle();
		shown.putString("hour", "00");
		shown.putString("minute", "00");
		// The "00" values give the picker its starting time; updateTime then moves it to 21:45,
		// which the positive button commits.
		TimePickerDialog picker = (TimePickerDialog) settings.onCreateDialog(shadowOf(settings).getLastShownDialogId(), shown);
		picker.show();
		picker.updateTime(21, 45);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 21:45 is shown in 12-hour form, so the summary reads 9:45 pm.
		assertEquals("9:45 pm", time.getSummary());
		assertEquals("Daily", ((ListPreference) settings.findPreference("scan_mode")).getSummary());

		ScheduledAlarm daily = alarm("myAction");
		// The daily alarm repeats every INTERVAL_DAY, and its first trigger keeps the chosen hour
		// and minute in local time.
		assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(daily.triggerAtTime);
		assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, at.get(Calendar.MINUTE));

		Intent scan = fire(daily);
		assertEquals(ScanService.class.getName(), scan.getComponent().getClassName());
		// The same scan_type value 5 travels from the alarm's intent through ScanService into the
		// report's intent.
		assertEquals(5, scan.getIntExtra("scan_type", -1));
		// a scheduled scan runs without the progress screen and ends with its report
		scanService(scan);
		assertEquals(5, waitForActivity(ReportActivity.class).getIntExtra("scan_type", -1));

		// Mode "3" cancels the alarm, so the lookup by action finds nothing.
		choose(settings, "scan_mode", "3");
		assertNull(alarm("myAction"));
	}

	@Test
	public void scheduledUpdateIsSkippedDuringAScanAndTheReminderOpensTheApp() throws Exception {
		Scan_Schedule_Pref_Activity settings = Robolectric.buildActivity(Scan_Schedule_Pref_Activity.class).setup().get();
		choose(settings, "update_mode", "1");
		choose(settings, "update_day", "4");
		ScheduledAlarm weekly = alarm("update");
		// The update alarm repeats every seven days; update_day "4" gives a first trigger on
		// Calendar.WEDNESDAY, whose value is 4 because Calendar counts Sunday as 1.
		assertEquals(AlarmManager.INTERVAL_DAY * 7, weekly.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(weekly.triggerAtTime);
		assertEquals(Calendar.WEDNESDAY, at.get(Calendar.DAY_OF_WEEK));

		Intent update = fire(weekly);
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		assertEquals(UpdateService.SCHEDULED_UPDATE, update.getIntExtra("type", -1));
		// Setting the static flag by reflection makes UpdateService see a scan in progress without
		// running one.
		ReflectionHelpers.setStaticField(ScanService.class, "isRunning", true);
		// startCommand runs the command on this thread, so the skip notification already exists on
		// the next line.
		Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The skip is reported only as notification 2; no activity is opened for it.
		assertEquals("Update skipped", shadowOf(notifications).getNotification(2).tickerText.toString());
		assertNull(shadowOf(app).getNextStartedActivity());

		// The explicit intent reaches Schedule_Scan_BroadCast with the reminder action; the
		// activity it opens is rebuilt from the captured intent so it can be set up and clicked.
		app.sendBroadcast(new Intent(app, Schedule_Scan_BroadCast.class).setAction("updateNotification"));
		UpdatePopUpNotification reminder = Robolectric.buildActivity(UpdatePopUpNotification.class,
				waitForActivity(UpdatePopUpNotification.class)).setup().get();
		assertEquals("Update", text(reminder, R.id.commonTitleId));
		reminder.findViewById(R.id.btnOkCommon).performClick();
		// OK opens License as the app's main entry, with ACTION_MAIN.
		Intent launcher = shadowOf(reminder).getNextStartedActivity();
		assertEquals(License.class.getName(), launcher.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, launcher.getAction());
	}
}
