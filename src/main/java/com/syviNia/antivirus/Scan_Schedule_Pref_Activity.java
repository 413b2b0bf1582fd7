/*
 * Shows a preference screen for scheduled scans, scheduled updates, scan file type, real-time
 * scanning and a Wi-Fi check, and keeps the alarms that drive scans and updates in step with it.
 * Each change listener writes its new value to the default SharedPreferences, refreshes the
 * visible summaries, enables or disables the dependent day and time rows, and then re-arms a
 * repeating alarm. The alarm path reads mode, day, hour and minute back from preferences, turns
 * them into a first trigger time with getLongTime, and hands AlarmManager a broadcast
 * PendingIntent aimed at Schedule_Scan_BroadCast. Time rows open managed TimePickerDialogs through
 * showDialog, and the pickers write the hour and minute back before re-arming. The shared
 * preferences field must be assigned before any listener, dialog or enable check runs; onCreate
 * does this before onMyCreate.
 */
package com.syviNia.antivirus;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.TimePicker;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.help.MainHelp;
import com.syviNia.mainTab.R;

import java.util.Calendar;
import java.util.Date;

public class Scan_Schedule_Pref_Activity extends PreferenceActivity {



	/**
	 * Log tag; the public KEY_ constants are the preference keys that the XML screen and the
	 * listeners share.
	 */
	static final String TAG= "Scan_Schedule_Pref_Activity";
	public static final String  KEY_REAL_TIME_SCAN = "real_time_scan";
	public static final String CHECK_WIFI = "check_wifi";
	/**
	 * Managed dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int TIME_PICKER_DIALOG = 4;
	private static final int TIME_PICKER_DIALOG_UPDATE = 5;
	public static final String KEY_STARTUP_SCAN = "startup_scan";
	public static final String KEY_SCAN_MODE = "scan_mode";
	private SharedPreferences preferences;
	public static final String KEY_SCAN_DAY= "scan_day";
	// Bundle keys for the time picker dialogs
	private static final String SCHEDULE_SCAN_HOUR = "hour";
	private static final String SCHEDULE_UPDATE_HOUR = "update_hour";
	private static final String SCHEDULE_UPDATE_MINUTE = "update_minute";
	private static final String SCHEDULE_SCAN_MINUTE = "minute";
	public static final String KEY_SCAN_MINUTES = "scan_minutes";
	public static final String KEY_SCAN_TIME = "scan_time";
	public static final String KEY_SCAN_FILE_TYPE = "scan_file_type";
	public static final String KEY_SCAN_FILE_MAIN_SCREEN = "scan_file_main_screen";

	public static final String KEY_UPDATE_TIME = "update_time";
	public static final String KEY_UPDATE_MINUTES = "update_minutes";
	public static final String KEY_UPDATE_DATE = "update_date";
	public static final String KEY_UPDATE_MODE = "update_mode";
	public static final String KEY_UPDATE_DAY = "update_day";
	Context thisContext;
	/**
	 * Schedule mode values; the list preferences store them as the strings "1", "2" and "3", so
	 * comparisons build the same string with ""+constant.
	 */
	static final int SCHEDULE_SCAN_WEEKLY = 1;
	static final int SCHEDULE_SCAN_DAILY = 2;
	static final int SCHEDULE_SCAN_DISABLE= 3;

	/**
	 * Greys out the scan time and day rows when the stored mode is "3" (disabled), and also greys
	 * out the day row for "2" (daily), because the daily path of getLongTime never reads the day.
	 * A missing mode yields "none", which matches neither, so both rows stay enabled.
	 */
	public void checkEnableDisable() {
		WriteLogToFile.write_general_log("Schedule Scan ena/dis check", this);
		ListPreference my_prefScan_Day = (ListPreference) findPreference(KEY_SCAN_DAY);
		Preference my_prefScanTime= findPreference(KEY_SCAN_TIME);
		if(preferences.getString(KEY_SCAN_MODE, "none").equals(""+ SCHEDULE_SCAN_DISABLE))
		{
			my_prefScanTime.setEnabled(false);
			my_prefScan_Day.setEnabled(false);
		}
		else
		{
			my_prefScanTime.setEnabled(true);
			my_prefScan_Day.setEnabled(true);
		}
		// Runs after the if/else so that daily mode can override the enable set in the else
		// branch.
		if(preferences.getString(KEY_SCAN_MODE, "none").equals(""+ SCHEDULE_SCAN_DAILY))
			my_prefScan_Day.setEnabled(false);

	}

	/**
	 * Same enable rules as checkEnableDisable, applied to the update day and update time rows.
	 */
	public void checkEnableDisableUpdate() {
		WriteLogToFile.write_general_log("Schedule Update ena/dis check", this);
		ListPreference prefScheduleUpdateStartDay = (ListPreference) findPreference(KEY_UPDATE_DAY);
		Preference prefScheduleStartTime= findPreference(KEY_UPDATE_TIME);

		if(preferences.getString(KEY_UPDATE_MODE, "none").equals(""+ SCHEDULE_SCAN_DISABLE))
		{
			prefScheduleUpdateStartDay.setEnabled(false);
			prefScheduleStartTime.setEnabled(false);
		}
		else
		{
			prefScheduleUpdateStartDay.setEnabled(true);
			prefScheduleStartTime.setEnabled(true);
		}
		if(preferences.getString(KEY_UPDATE_MODE, "none").equals(""+ SCHEDULE_SCAN_DAILY))
			prefScheduleUpdateStartDay.setEnabled(false);

	}

	/**
	 * Re-arms the repeating update alarm from the stored update settings; any earlier update alarm
	 * is cancelled first, so disabled mode ("3") ends with no alarm at all.
	 */
	public void clickUpdate(Context con) {
		WriteLogToFile.write_general_log("Update click", con);
		// Loads preferences from the given context itself instead of relying on the field that
		// onCreate sets.
		preferences = PreferenceManager.getDefaultSharedPreferences(con);

		// Stored list values are parsed as integers, so a non-numeric stored string throws
		// NumberFormatException here.
		int type= Integer.parseInt(preferences.getString(KEY_UPDATE_MODE,"1"));
		int day= Integer.parseInt(preferences.getString(KEY_UPDATE_DAY,"1"));
		int hour = preferences.getInt(KEY_UPDATE_TIME, 0);
		int min =  preferences.getInt(KEY_UPDATE_MINUTES, 0);
		
		long time = getLongTime(type, day, hour, min);
		
		Intent intent = new Intent(con, Schedule_Scan_BroadCast.class);
		// The action keeps this PendingIntent apart from the scan alarm's one: both use request
		// code 0 and the same receiver, and Intent equality compares actions.
		intent.setAction("update");
		PendingIntent sender = PendingIntent.getBroadcast(con, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT); 
		AlarmManager am = (AlarmManager) con.getSystemService(Context.ALARM_SERVICE); 
		// Cancelling before the switch is what clears the alarm when the mode is neither weekly
		// nor daily, since no case below matches it.
		am.cancel(sender);

		switch(type){
		case SCHEDULE_SCAN_WEEKLY:
			// Weekly repeat is INTERVAL_DAY*7, which is 604,800,000 ms.
			am.setRepeating(AlarmManager.RTC_WAKEUP, time,AlarmManager.INTERVAL_DAY*7, sender);	
			break;
		case SCHEDULE_SCAN_DAILY:
			am.setRepeating(AlarmManager.RTC_WAKEUP, time,	AlarmManager.INTERVAL_DAY, sender);
			break;
		}
	}
	
	/**
	 * Returns the next wall-clock time in milliseconds for the given mode, or 0 for any mode other
	 * than weekly or daily. The day value uses Calendar's DAY_OF_WEEK numbering, where SUNDAY is
	 * 1.
	 */
	public long getLongTime(int type, int day, int hour, int min )
	{
		Long time = Long.valueOf(0);
		Calendar cal = Calendar.getInstance();
		if(type==SCHEDULE_SCAN_WEEKLY)
		{
			// Moves the calendar to that weekday inside the current calendar week, which may lie
			// before today; the check below pushes it forward.
			cal.set(Calendar.DAY_OF_WEEK, day);
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, min);
			cal.set(Calendar.SECOND, 0);


			// Already passed this week: move to next week
			if(cal.getTimeInMillis()<new Date().getTime())
				cal.add(Calendar.WEEK_OF_YEAR, 1);
			time = cal.getTimeInMillis();
		}
		else if(type==SCHEDULE_SCAN_DAILY)
		{

			// Example: mode daily, hour 8, min 0, now 09:15. Today 08:00 is earlier than now, so
			// one day is added and the alarm first fires tomorrow at 08:00.
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, min);
			cal.set(Calendar.SECOND, 0);


			// Already passed today: move to tomorrow
			if(cal.getTimeInMillis()<new Date().getTime())
				cal.add(Calendar.DAY_OF_WEEK, 1);
			time = cal.getTimeInMillis();
		}
		
		return time;
	}

	/**
	 * Re-arms the repeating scan alarm. It follows the same steps as clickUpdate, but uses this
	 * activity as the context and relies on the preferences field having been set in onCreate.
	 */
	public void scheduleScan() {
		WriteLogToFile.write_general_log("my click called", this);
		int type= Integer.parseInt(preferences.getString(KEY_SCAN_MODE,"1"));
		// The default day here is "0", unlike the "1" default used for the update day.
		int day= Integer.parseInt(preferences.getString(KEY_SCAN_DAY,"0"));
		int hour = preferences.getInt(KEY_SCAN_TIME, 0);
		int min =  preferences.getInt(KEY_SCAN_MINUTES, 0);
		
		long time = getLongTime(type, day, hour, min);
		
		Intent intent = new Intent(this, Schedule_Scan_BroadCast.class);
		// The scan alarm is identified by this action; see the note on the update action in
		// clickUpdate.
		intent.setAction("myAction");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT); 
		
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE); 
		am.cancel(sender);

		switch(type){
		case SCHEDULE_SCAN_WEEKLY:
			am.setRepeating(AlarmManager.RTC_WAKEUP, time,	AlarmManager.INTERVAL_DAY*7, sender);	
			break;
		case SCHEDULE_SCAN_DAILY:
			am.setRepeating(AlarmManager.RTC_WAKEUP, time,AlarmManager.INTERVAL_DAY, sender);
			break;
		}
	}
	

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The preference tree must be inflated before any findPreference call below, and
		// preferences must be set before onMyCreate, which reads it.
		addPreferencesFromResource(R.xml.scan_schedule_preference);
		thisContext = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(thisContext);
		onMyCreate();
		
		WriteLogToFile.write_general_log("Schedule layout create", this);

		Preference updateTimePref = findPreference(KEY_UPDATE_TIME);
		// Tapping the update time row opens the picker seeded with the stored hour and minute,
		// passed as zero-padded strings (7 becomes "07") and parsed back to ints in
		// onCreateDialog.
		updateTimePref
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				int timerHour = preferences.getInt(KEY_UPDATE_TIME, 0);
				int timerMinutes =preferences.getInt(KEY_UPDATE_MINUTES, 0);

				String hour="";
				String minutes="";
				if(timerHour > 9)
					hour=String.valueOf(timerHour);
				else
					hour="0"+String.valueOf(timerHour);
				if(timerMinutes > 9)
					minutes=String.valueOf(timerMinutes);
				else
					
					minutes="0"+String.valueOf(timerMinutes);
				Bundle bundle = new Bundle();
				bundle.putString(SCHEDULE_UPDATE_HOUR, hour);
				bundle.putString(SCHEDULE_UPDATE_MINUTE, minutes);
				// With managed dialogs the Activity creates the dialog once per id and reuses it,
				// so this bundle only seeds the picker the first time it is shown.
				showDialog(TIME_PICKER_DIALOG_UPDATE,bundle);
				return true;
			}
		});
		Preference myPrefscanTime = findPreference(KEY_SCAN_TIME);
		myPrefscanTime
		.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				int timerHour = preferences.getInt(KEY_SCAN_TIME, 0);
				int timerMinutes =preferences.getInt(KEY_SCAN_MINUTES, 0);

				String hour="";
				String minutes="";
				if(timerHour > 9)
					hour=String.valueOf(timerHour);
				else
					hour="0"+String.valueOf(timerHour);
				if(timerMinutes > 9)
					minutes=String.valueOf(timerMinutes);
				else
					
					minutes="0"+String.valueOf(timerMinutes);
				Bundle bundle = new Bundle();
				bundle.putString(SCHEDULE_SCAN_HOUR, hour);
				bundle.putString(SCHEDULE_SCAN_MINUTE, minutes);
				showDialog(TIME_PICKER_DIALOG,bundle);
				return true;
			}
		});
		// Update mode change: commit the value, show its label, update the enabled rows, then
		// re-arm the update alarm; the re-arm must come after the commit because clickUpdate reads
		// the mode back from preferences.
		final ListPreference pref_ScheduleUpdateList = (ListPreference) findPreference(KEY_UPDATE_MODE);

		pref_ScheduleUpdateList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(KEY_UPDATE_MODE, String.valueOf(newValue));

				editor.commit();
				// Update modes reuse the scan mode label array; value "1" maps to index 0, so the
				// stored value must lie between 1 and the array length.
				String[] myStr = getResources().getStringArray(R.array.prefSchedule_Scan_List);
				pref_ScheduleUpdateList.setSummary(myStr[(Integer.parseInt(String.valueOf(newValue))-1)]);

				checkEnableDisableUpdate();
				clickUpdate(Scan_Schedule_Pref_Activity.this);
				return true;
			}
		});





		final ListPreference my_prefSchedule_Scan_List = (ListPreference) findPreference(KEY_SCAN_MODE);

		my_prefSchedule_Scan_List.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The mode is committed before scheduleScan runs, because scheduleScan reads it back from
				// preferences. The framework only stores newValue after this listener returns
				// true.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(KEY_SCAN_MODE, String.valueOf(newValue));

				editor.commit();
				String[] myStr = getResources().getStringArray(R.array.prefSchedule_Scan_List);
				my_prefSchedule_Scan_List.setSummary(myStr[Integer.parseInt(String.valueOf(newValue))-1]);

				checkEnableDisable();
				scheduleScan();
				return true;
			}
		});
		// Update day change: commits the day before clickUpdate reads it back and re-arms the
		// alarm.
		final ListPreference pref_ScheduleUpdateStartDay = (ListPreference) findPreference(KEY_UPDATE_DAY);

		pref_ScheduleUpdateStartDay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(KEY_UPDATE_DAY, String.valueOf(newValue));

				editor.commit();
				// The day labels are indexed by value minus one, so day "1" shows the first entry
				// of prefScan_Day.
				String[] myStr = getResources().getStringArray(R.array.prefScan_Day);
				pref_ScheduleUpdateStartDay.setSummary(myStr[Integer.parseInt(String.valueOf(newValue))-1]);
				checkEnableDisableUpdate();
				clickUpdate(Scan_Schedule_Pref_Activity.this);
				return true;
			}
		});

		// Scan day change only re-arms the scan alarm; the enabled state depends on the mode
		// alone, so it is not rechecked.
		final ListPreference my_prefScan_Day = (ListPreference) findPreference(KEY_SCAN_DAY);

		my_prefScan_Day.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(KEY_SCAN_DAY, String.valueOf(newValue));

				editor.commit();
				String[] myStr = getResources().getStringArray(R.array.prefScan_Day);
				my_prefScan_Day.setSummary(myStr[Integer.parseInt(String.valueOf(newValue))-1]);

				scheduleScan();
				return true;
			}
		});

		// File type change: stores the value under both the list key and the nested screen key,
		// then finds the matching label by position in the parallel values array.
		final ListPreference prefScanArea_typeOf_files = (ListPreference) findPreference(KEY_SCAN_FILE_TYPE);

		prefScanArea_typeOf_files.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int index = 0;
				String typeFile = "";
				final PreferenceScreen prefScanArea = (PreferenceScreen) findPreference(KEY_SCAN_FILE_MAIN_SCREEN);
		
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(KEY_SCAN_FILE_TYPE, String.valueOf(newValue));
				editor.putString(KEY_SCAN_FILE_MAIN_SCREEN, String.valueOf(newValue));
				editor.commit();
				// get the typeof files and set value in the summary of
				// listPreference
				String[] myStr = getResources().getStringArray(R.array.list_typeof_files);
				String[] valueStr = getResources().getStringArray(R.array.list_typeof_files_values);
				for (String str : valueStr) {
					// If no value matches, typeFile stays "", and both summaries become blank.
					if (str.equals(newValue))
						typeFile = myStr[index];

					index++;
				}
				prefScanArea_typeOf_files.setSummary(typeFile);
				prefScanArea.setSummary(typeFile);

				// Redraw the preference screen.
				PreferenceScreen scanScreen = (PreferenceScreen) findPreference("scan_screen");
				BaseAdapter ba =  (BaseAdapter) scanScreen.getRootAdapter();
				ba.notifyDataSetChanged();

				return true;
			}
		});
		final CheckBoxPreference real_time_pref = (CheckBoxPreference) findPreference(KEY_REAL_TIME_SCAN);
		real_time_pref
		.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				boolean value = (Boolean) newValue;
				// Writes through the checkbox's own editor and commits before notifyFirst is
				// called.
				SharedPreferences.Editor editor = real_time_pref.getEditor();
				editor.putBoolean(KEY_REAL_TIME_SCAN, value);
				editor.commit();
				commonGlobalVariables.notifyFirst(Scan_Schedule_Pref_Activity.this);
				return true;

			}

		});
		// The Wi-Fi checkbox only persists its value; no alarm or other state changes here.
		final CheckBoxPreference check_wifi = (CheckBoxPreference) findPreference(CHECK_WIFI);
		check_wifi
		.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				boolean value = (Boolean) newValue;
				SharedPreferences.Editor editor = check_wifi.getEditor();
				editor.putBoolean(CHECK_WIFI, value);
				editor.commit();
				return true;

			}

		});

	}


	
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = null;
		switch(id){
		case TIME_PICKER_DIALOG:
			TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    // Hour (0-23) and minute are stored as ints under the time keys that the alarm
                    // methods and onMyCreate read.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(KEY_SCAN_TIME, hour);
                    editor.putInt(KEY_SCAN_MINUTES, minute);
                    editor.commit();

                    String hours = "", minutes = "";

                    if (hour > 9)
                        hours = String.valueOf(hour);
                    else
                        hours = "0" + String.valueOf(hour);
                    if (minute > 9)
                        minutes = String.valueOf(minute);
                    else
                        minutes = "0" + String.valueOf(minute);
                    Preference myPrefscanTime = findPreference(KEY_SCAN_TIME);

                    setTimeSummary(hour, minute, myPrefscanTime);
                    // The alarm is re-armed only after the commit, so scheduleScan sees the new time.
                    scheduleScan();

                }
            };

			dialog = new TimePickerDialog(thisContext, listener, Integer.parseInt(bundle.getString(SCHEDULE_SCAN_HOUR)), Integer.parseInt(bundle.getString(SCHEDULE_SCAN_MINUTE)),false);
			break;
		case TIME_PICKER_DIALOG_UPDATE:
			TimePickerDialog.OnTimeSetListener update_listener = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker timePicker, int hour, int minute) {
					// Same flow as the scan picker, but stores the update time and re-arms through
					// clickUpdate.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt(KEY_UPDATE_TIME, hour);
					editor.putInt(KEY_UPDATE_MINUTES, minute);
					editor.commit();

					String hours ="" , minutes = "";
					
					if(hour > 9)
						hours=String.valueOf(hour);
					else
						hours="0"+String.valueOf(hour);
					if(minute > 9)
						minutes=String.valueOf(minute);
					else
						minutes="0"+String.valueOf(minute);

					Preference prefUpdateTime = findPreference(KEY_UPDATE_TIME);

					setTimeSummary(hour, minute, prefUpdateTime);
					clickUpdate(Scan_Schedule_Pref_Activity.this);

				}
			};
			dialog = new TimePickerDialog(thisContext, update_listener, Integer.parseInt(bundle.getString(SCHEDULE_UPDATE_HOUR)), Integer.parseInt(bundle.getString(SCHEDULE_UPDATE_MINUTE)),false);
			break;
		}
		return dialog;
	}
	/**
	 * Inflates the help menu that onOptionsItemSelected handles.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

	/**
	 * Fills every summary from stored state when the screen opens. getEntry returns the label for
	 * the list's current value, or null when nothing is stored, which leaves that summary empty.
	 * It ends by applying the enable rules for both scan and update.
	 */
	public void onMyCreate() {

		final ListPreference my_prefSchedule_Scan_List = (ListPreference) findPreference(KEY_SCAN_MODE);
		String myStr = (String) my_prefSchedule_Scan_List.getEntry();
		my_prefSchedule_Scan_List.setSummary(myStr);

		final ListPreference prefSchedule_update_list = (ListPreference) findPreference(KEY_UPDATE_MODE);
		String updateStr = (String) prefSchedule_update_list.getEntry();
		prefSchedule_update_list.setSummary(updateStr);
		final ListPreference my_prefScan_Day = (ListPreference) findPreference(KEY_SCAN_DAY);
		String myDate = (String) my_prefScan_Day.getEntry();
		my_prefScan_Day.setSummary(myDate);
		final ListPreference pref_updateStartDay = (ListPreference) findPreference(KEY_UPDATE_DAY);
		String update_StartDate = (String) pref_updateStartDay.getEntry();
		pref_updateStartDay.setSummary(update_StartDate);

		int myHour = preferences.getInt(KEY_SCAN_TIME, 0);
		int myMinutes = preferences.getInt(KEY_SCAN_MINUTES, 0);

		String myHourstr, myMinutessr;
		if(myHour > 9)
			myHourstr=String.valueOf(myHour);
		else
			myHourstr="0"+String.valueOf(myHour);
		if(myMinutes > 9)
			myMinutessr=String.valueOf(myMinutes);
		else
			myMinutessr="0"+String.valueOf(myMinutes);
		
		Preference myPrefscanTime = findPreference(KEY_SCAN_TIME);
		// Shows the stored scan time in 12-hour form; hour and minute default to 0, which shows as
		// "12:00 am".
		setTimeSummary( myHour, myMinutes, myPrefscanTime);

		Preference pref_updateTime = findPreference(KEY_UPDATE_TIME);
		int updateHour = preferences.getInt(KEY_UPDATE_TIME, 0);
		int updateMinutes = preferences.getInt(KEY_UPDATE_MINUTES, 0);
		String update_Hourstr, update_Minutessr;
		if(updateHour > 9)
			update_Hourstr=String.valueOf(updateHour);
		else
			update_Hourstr="0"+String.valueOf(updateHour);
		if(updateMinutes > 9)
			update_Minutessr=String.valueOf(updateMinutes);
		else
			update_Minutessr="0"+String.valueOf(updateMinutes);
			
		setTimeSummary( updateHour, updateMinutes, pref_updateTime);

		//Scan Area
		final ListPreference my_list_typeof_files = (ListPreference) findPreference(KEY_SCAN_FILE_TYPE);
		String myTypeOfFiles = (String) my_list_typeof_files.getEntry();
		my_list_typeof_files.setSummary(myTypeOfFiles);	
		PreferenceScreen my_prefScanArea = (PreferenceScreen) findPreference(KEY_SCAN_FILE_MAIN_SCREEN);
		my_prefScanArea.setSummary(myTypeOfFiles);	
		// Must run after the summaries are set and with preferences assigned, since both checks
		// read the stored modes.
		checkEnableDisable();
		checkEnableDisableUpdate();
	}
	
	/**
	 * Formats a 24-hour time as a 12-hour summary with am/pm and a two-digit minute. Exactly one
	 * of the four hour branches matches any hour from 0 to 23. For example, hour 15 and minute 5
	 * give "3:05 pm", hour 0 gives "12:.. am" and hour 12 gives "12:.. pm".
	 */
	public void setTimeSummary(int hour, int minute, Preference timePreference) {
		String mMinute = null;		
		if (minute == 0)			
			mMinute = "00";		
		else if (minute >= 10)			
			mMinute = String.valueOf(minute);		
		else if (minute < 10)			
			mMinute = "0" + String.valueOf(minute);
		if (hour > 12) {
			timePreference.setSummary(String.valueOf(hour - 12) + ":"	+ mMinute + " pm");		
			}		
		if (hour == 0) {			
			timePreference.setSummary("12:" + mMinute + " am");		
			}		
		if (hour == 12) {			
			timePreference.setSummary("12:" + mMinute + " pm");		
			}		
			if (hour < 12 && hour !=0) {			
				timePreference.setSummary(String.valueOf(hour) + ":"					
					+ mMinute + " am");		
				}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the help item starts an activity, passing the raw help resource id as an extra;
		// every item, handled or not, returns true.
		switch (item.getItemId()) {

		case R.id.icontext:
			Intent goHelp = new Intent(Scan_Schedule_Pref_Activity.this,
					MainHelp.class);
			goHelp.putExtra("raw_id", R.raw.antivirus_help);
			startActivity(goHelp);
			break;

		}
		return true;
	}
}
