/*
 * Runs on whatever broadcast the receiver is registered for. Only when the default prefs hold
 * parentalLockState as true does it start ParentalService, passing the stored mode as extras;
 * otherwise it only logs.
 */
package com.syviNia.parental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syviNia.common.WriteLogToFile;

/**
 * Starts ParentalService again after boot while parental control is on. BlockApplication and
 * AllowApplication disable and enable this receiver.
 */
public class ParentalBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		WriteLogToFile.write_general_log("ParentalBroadcastReceiver - " + intent.getAction(), context);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (pref.getBoolean("parentalLockState", false))
		{
			Intent serviceIntent = new Intent(context, ParentalService.class);
			serviceIntent.putExtra("isRunning", true);
			// A missing mode gives 0, which ParentalService treats as off, and it then stops
			// itself.
			serviceIntent.putExtra("parental_mode", pref.getInt("parental_mode", 0));
			context.startService(serviceIntent);
		}
	}
}
