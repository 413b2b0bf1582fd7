/*
 * Shows the licence key and expiry date from the default preferences, and a notification checkbox
 * whose changes are saved at once and turn notifications on or off. The expiry is stored encoded,
 * so it is decoded with EscanEncoder. It is then shown either as the unknown marker or as a date
 * formatted from its millisecond value. The checkbox can be toggled only when the ADMIN
 * preferences file holds AdminValue true.
 */
package com.syviNia.additional;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mainTab.R;

/**
 * The Additional tab: the licence details, and the advanced settings, which only an administrator
 * (or a user whose licence is not valid) may change: ADMIN/AdminValue, written by the main screen.
 */
public class AdditionalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.additional);
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String licKey = pref.getString(commonGlobalVariables.KEY_MAIN_LICENSE_KEY, null);
		// The decoded text is trimmed so that both the UNKNOWN comparison and the Long parse below
		// see only the marker or the digits.
		String expiry = EscanEncoder.androidDecode(pref.getString(commonGlobalVariables.KEY_EXPIRY_DATE, null)).trim();
		((TextView) findViewById(R.id.tvLicenseKey)).setText(getString(R.string.license_key) + " : "
				+ (licKey == null ? getString(R.string.not_registered) : licKey));
		((TextView) findViewById(R.id.tvExpiryDate)).setText(getString(R.string.expiry_date) + " : "
				+ (expiry.equalsIgnoreCase(commonGlobalVariables.UNKNOWN) ? commonGlobalVariables.UNKNOWN
						: DateFormat.format("MMMM dd, yyyy", Long.valueOf(expiry))));

		CheckBox cbNotification = (CheckBox) findViewById(R.id.cbShowNotification);
		// Defaults to checked when the key was never written, so notifications start switched on.
		cbNotification.setChecked(pref.getBoolean("showNotification", true));
		// Without AdminValue true, the box still shows the saved state but cannot be toggled.
		cbNotification.setEnabled(getSharedPreferences("ADMIN", Context.MODE_PRIVATE).getBoolean("AdminValue", false));
		cbNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit writes synchronously before the notification is posted or cancelled, so
				// the saved flag matches what the user sees.
				pref.edit().putBoolean("showNotification", isChecked).commit();
				if (isChecked)
					commonGlobalVariables.notifyFirst(AdditionalActivity.this);
				else
					((commonGlobalVariables) getApplication()).cancelAllNotification();
			}
		});
	}
}
