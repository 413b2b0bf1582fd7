/*
 * Preference screen built only from the contact_details XML; the values it saves are read by the
 * SIM watch receiver under phone_simwatch_address and email_simwatch_address.
 */
package com.syviNia.additional;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.syviNia.mainTab.R;

/**
 * The alternate contacts of the anti-theft: the mobile number (phone_simwatch_address) and the
 * e-mail address (email_simwatch_address) that SIM watch and lock watch tell.
 */
public class ContactDetails extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.contact_details);
	}
}
