package com.syviNia.smsncallFilter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.help.MainHelp;
import com.syviNia.mainTab.R;

/**
 * mainFilterPage.java <br />
 * Preference page of the Call and SMS Filter: <br />
 * <br />
 * <b>Mode</b> <br />
 * The Filter Mode decides which of the dependent filter options are enabled.<br />
 * <br/>
 * <b>Event Log</b> <br/>
 * The Event Log opens the list of logged filter events; its summary shows the
 * number of entries.
 */
public class mainFilterPage extends PreferenceActivity {

	public static final String KEY_MODE = "callnsms_mode";
	public static final String KEY_EVENT_LOG = "callnsms_event_log";
	public static final String KEY_BLOCK_NON_NUMERIC = "block_non_numeric";
	public static final String KEY_ALLOW_CONTACTS = "allow_contacts";

	private static final String TAG = "mainFilterPage";

	/**
	 * Held so the anonymous change listener can pass the activity as context when it logs.
	 */
	Context context = this;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("create- contextSelect", this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.smsncallfilter_preferences);

		// Load the Mode preference
		final ListPreference mode = (ListPreference) findPreference(KEY_MODE);
		// For changing the value
		mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			// Finds where the chosen value sits in the values resource array and shows the label
			// at that same position. Both resource arrays must therefore list the modes in the
			// same order.
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Initiate values and entries array
				String[] entries = getResources().getStringArray(R.array.prefs_callnsmsFilter_mode_entries);
				String[] entryValues = getResources().getStringArray(R.array.prefs_callnsmsFilter_mode_entryValues);
				int i = 0;

				for (String string : entryValues) {
					if (((String)newValue).equals(string)) {
						break;
					}
					i++;
				}
				// Returning true stores the new value after the dependent options have been
				// updated for it.
				setCheckPreferences(i);
				preference.setSummary(entries[i]);
				WriteLogToFile.write_general_default_log("Call And SMS Mode:"+ entries[i], context, 0);
				return true;
			}
		});

		// Load the Event Log preference
		final Preference eventlog = findPreference(KEY_EVENT_LOG);
		// For clicking the preference
		eventlog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				WriteLogToFile.write_general_log("mainFilterPage- pref click", mainFilterPage.this);
				Intent newIntent = new Intent(getApplicationContext(), FilterLog.class);
				startActivity(newIntent);
				return true;
			}
		});
	}

	/**
	 * Inflates the help menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		WriteLogToFile.write_general_log("mainFilterPage- option menu create", this);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_help, menu);
		return true;
	}

	/**
	 * On click of Menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		WriteLogToFile.write_general_log("mainFilterPage- option menu sel", this);
		switch (item.getItemId()) {
		case R.id.icontext:
			Intent i = new Intent(this, MainHelp.class);
			i.putExtra("raw_id", R.raw.call_sms_help);
			startActivity(i);

			break;
		}
		return true;
	}

	/**
	 * Runs each time the page is shown. It refreshes the mode summary, the event log count and the
	 * dependent options, so rows added to the log while away show on return.
	 */
	@Override
	protected void onResume() {
		WriteLogToFile.write_general_log("mainFilterPage- resume", this);
		super.onResume();

		final Preference eventlog = findPreference(KEY_EVENT_LOG);
		final ListPreference pref_callnsms_mode = (ListPreference) findPreference(KEY_MODE);
		pref_callnsms_mode.setSummary(pref_callnsms_mode.getEntry());
		// Show the number of event log entries
		Database database = new Database(this);
		// The database stays open only long enough to count the log rows, and is closed again
		// before the method goes on.
		database.open();
		Cursor cur = database.getFilterlogCursor();
		int count = cur.getCount();
		eventlog.setSummary(getString(R.string.entries) + " : " + String.valueOf(count));
		cur.close();
		database.close();
		// Enable or disable the dependent preferences for the current mode
		String modeValue = pref_callnsms_mode.getValue();
		String[] entryValues = getResources().getStringArray(R.array.prefs_callnsmsFilter_mode_entryValues);
		int index = 0;

		// Unlike the change listener, this lookup ignores case.
		for (String entryValue : entryValues) {
			if (entryValue.equalsIgnoreCase(modeValue)) {
				break;
			}
			index++;
		}
		setCheckPreferences(index);

	}

	/**
	 * Enables the two dependent checkboxes for the mode position checker: 0 enables neither, 1
	 * only block non-numeric, 2 only allow contacts, 3 both. Any other value leaves both
	 * checkboxes as they were.
	 */
	private void setCheckPreferences(int checker) {
		WriteLogToFile.write_general_log("mainFilterPage- setcheck Pref", this);
		CheckBoxPreference prefs_callnsms_blockNonNumeric = (CheckBoxPreference)findPreference(KEY_BLOCK_NON_NUMERIC);
		CheckBoxPreference pref_callnsms_allowcontacts = (CheckBoxPreference)findPreference(KEY_ALLOW_CONTACTS);
		switch (checker) {

		case 0:
			pref_callnsms_allowcontacts.setEnabled(false);
			prefs_callnsms_blockNonNumeric.setEnabled(false);
			break;
		case 1:
			pref_callnsms_allowcontacts.setEnabled(false);
			prefs_callnsms_blockNonNumeric.setEnabled(true);
			break;
		case 2:
			pref_callnsms_allowcontacts.setEnabled(true);
			prefs_callnsms_blockNonNumeric.setEnabled(false);
			break;
		case 3:
			pref_callnsms_allowcontacts.setEnabled(true);
			prefs_callnsms_blockNonNumeric.setEnabled(true);
			break;
		}
	}
}
