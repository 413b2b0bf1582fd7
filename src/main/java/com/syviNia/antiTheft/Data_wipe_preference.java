/*
 * Preference screen inflated entirely from the data_wipe_preference XML resource; it adds no
 * listeners, so the framework alone saves its values.
 */
package com.syviNia.antiTheft;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.syviNia.mainTab.R;

/**
 * Data wipe setting (antiTheft_data_wipe): while it is on, the SMS "WIPE:<passcode>" wipes the
 * device.
 */
public class Data_wipe_preference extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.data_wipe_preference);
	}
}
