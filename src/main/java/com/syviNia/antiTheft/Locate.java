/*
 * Preference screen inflated entirely from the locate_preference XML resource, with no code beyond
 * loading it.
 */
package com.syviNia.antiTheft;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.syviNia.mainTab.R;

/**
 * GPS find setting (enable_gps): while it is on, the SMS "LOCATE:<passcode>" mails the position of
 * the device to the address entered through EmailPopUp.
 */
public class Locate extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.locate_preference);
	}
}
