/*
 * Preference screen whose enable_sim_watch listener stores the current SIM serial whenever the
 * setting changes, which gives the SIM watch receiver its reference value.
 */
package com.syviNia.antiTheft;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;

import com.syviNia.mainTab.R;

/**
 * SIM watch setting (enable_sim_watch). Switching it on keeps the serial number of the SIM in the
 * device; AntiTheftBroadcast compares the SIM with it.
 */
public class SIMWatchPreference extends PreferenceActivity {
	/**
	 * Key of the reference serial, shared with AntiTheftBroadcast.
	 */
	public static final String SIM_SERIAL_NUMBER = "sim_serial_number";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sim_watch_preference);
		findPreference("enable_sim_watch").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				SharedPreferences.Editor editor = preference.getEditor();
				// The serial is stored whether the switch goes on or off, since newValue is
				// ignored; re-enabling after a SIM swap takes the new SIM as the reference.
				editor.putString(SIM_SERIAL_NUMBER, telManager.getSimSerialNumber());
				editor.commit();
				return true;
			}
		});
	}
}
