package com.syviNia.additional;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.syviNia.mainTab.R;

/**
 * Settings screen for the intruder feature. It opens the image gallery and mirrors the checkbox
 * into IS_INTRUDER_SERVICE_ON.
 */
public class Intruder_Security extends PreferenceActivity {
	SharedPreferences pref;
	Preference Gallery,last_Photo;
	CheckBoxPreference checkIntruder;
	 private static final int DIALOG_SETTINGS = 3;

	Preference.OnPreferenceClickListener Gallery_listener = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(Intruder_Security.this,IntruderImages.class);
			startActivity(intent);
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.indruderprefernce);
		pref = PreferenceManager.getDefaultSharedPreferences(this);

		Gallery = findPreference("gallery");
		Gallery.setOnPreferenceClickListener(Gallery_listener);			

		checkIntruder = (CheckBoxPreference)findPreference("indruder_state");
		checkIntruder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
				@Override
				public boolean onPreferenceChange(Preference preference,Object newValue) 
				{
					
					boolean value = (Boolean)newValue;
					SharedPreferences.Editor editor = preference.getEditor();
					// The checkbox itself is stored under "indruder_state"; returning true lets it
					// save that value too.
					editor.putBoolean("IS_INTRUDER_SERVICE_ON", value);
					editor.commit();
					return true;

				}

			});
			
		}
	@Override
	public void onBackPressed()
	{
		// Back is held only while the feature is on and no alternate contact is stored; the dialog
		// then offers to configure it or to turn the feature off.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean value = pref.getBoolean("IS_INTRUDER_SERVICE_ON",false);

		if(value)
		{
			String alternateEmail = pref.getString("email_simwatch_address","");		
			if(alternateEmail.equals(""))
			{
				showDialog(DIALOG_SETTINGS);	
			}
			else
			{
	        	finish();	
							
			}
		}
		else
		{
        	finish();	
			
		}
				
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_SETTINGS:
			builder.setIcon(R.drawable.logo_notification);
			builder.setTitle(R.string.personal_security_settings_not_configured);
			builder.setMessage(getString(R.string.alternate_mobile_number_is_not_configured_in_additional_alternate_contacts_details));
			
			builder.setPositiveButton(R.string.configure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The screen stays open, so back re-checks the contact after
							// ContactDetails returns.
							dismissDialog(DIALOG_SETTINGS);
							Intent intent = new Intent(
									Intruder_Security.this,
									ContactDetails.class);
							startActivity(intent);
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/*
							 * if settings are not configured . disable the
							 * service
							 */
										SharedPreferences.Editor edit = pref.edit();
										// Both keys are cleared so the checkbox and the service
										// flag agree after the screen closes.
										edit.putBoolean("IS_INTRUDER_SERVICE_ON", false);
										edit.putBoolean("indruder_state", false);
										edit.commit();										
										finish();
								}
							});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
}
