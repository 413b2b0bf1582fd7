/*
 * Dispatches anti-theft commands: performAction maps an SMS command code to one of three actions,
 * and the cloud command service calls the same public actions directly. Locking saves the custom
 * screen-lock flag and then starts the overlay service. Locating starts the location service.
 * Wiping happens only while the app is an active device admin.
 */
package com.syviNia.antiTheftCloud;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syviNia.antiTheft.DeviceBlockOverlayService;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.locationtracker.services.LocateService;
import com.syviNia.smsncallFilter.SMSBlockerService;

/**
 * Carries out the anti-theft commands: lock the device with the overlay, locate it, wipe it.
 */
public class AntiTheftFunctioning {
	private Context context;

	public AntiTheftFunctioning(Context context) {
		this.context = context;
	}

	/** The command of an SMS, as SMSBlockerService.checkMessage() found it. */
	public void performAction(int antiTheftAction) {
		// Codes other than the three listed are ignored, without logging.
		switch (antiTheftAction) {
		case SMSBlockerService.IS_WIPE_MESSAGE:
			wipeData();
			break;
		case SMSBlockerService.IS_LOCATE_MESSAGE:
			locateDevice();
			break;
		case SMSBlockerService.IS_BLOCK_MESSAGE:
			lockDevice();
			break;
		}
	}

	public void lockDevice() {
		WriteLogToFile.write_general_log("AntiTheftFunctioning - lock", context);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// The lock flag is committed before the service starts, so it is already saved when that
		// service runs.
		editor.putBoolean(commonGlobalVariables.CUSTOM_SCREENLOCK, true);
		editor.commit();
		context.startService(new Intent(context, DeviceBlockOverlayService.class));
	}

	public void locateDevice() {
		WriteLogToFile.write_general_log("AntiTheftFunctioning - locate", context);
		context.startService(new Intent(context, LocateService.class));
	}

	public void wipeData() {
		WriteLogToFile.write_general_log("AntiTheftFunctioning - wipe", context);
		DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Without an active admin the wipe is skipped after the log line; flags 0 asks for a plain
		// wipe without options such as external storage.
		if (mDPM.isAdminActive(new ComponentName(context, DeviceAdminEscanReceiver.class)))
			mDPM.wipeData(0);
	}
}
