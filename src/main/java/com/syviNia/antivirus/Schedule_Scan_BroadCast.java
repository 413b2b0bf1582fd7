/*
 * Dispatches received broadcasts by action. The scan alarm starts a scheduled scan in ScanService,
 * and the update alarm starts a scheduled update in UpdateService. The reminder action opens the
 * update popup. An added package starts an installation scan, but only when the real-time scan
 * preference is on. Any other action is ignored.
 */
package com.syviNia.antivirus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Target of the alarms: "myAction" (scheduled scan, Scan_Schedule_Pref_Activity.scheduleScan) starts a
 * scheduled scan, "update" (clickUpdate) a scheduled update and "updateNotification" (seven days
 * after the last update) shows the update reminder. An installed or updated package
 * (PACKAGE_ADDED) is scanned when "Scan new installations" is on.
 */
public class Schedule_Scan_BroadCast extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Calling equals on the literals keeps a null action from throwing.
		if ("myAction".equals(action)) {
			Intent scanIntent = new Intent(context, ScanService.class);
			scanIntent.putExtra(ScanService.COMMAND, ScanService.SCAN);
			scanIntent.putExtra(ScanService.SCAN_TYPE, AV_service.SCHEDULED_SCAN);
			context.startService(scanIntent);
		} else if ("update".equals(action)) {
			Intent updateIntent = new Intent(context, UpdateService.class);
			updateIntent.putExtra(UpdateService.TYPE, UpdateService.SCHEDULED_UPDATE);
			context.startService(updateIntent);
		} else if ("updateNotification".equals(action)) {
			Intent popUp = new Intent(context, UpdatePopUpNotification.class);
			// A receiver has no activity task of its own, so starting an activity from here needs
			// NEW_TASK.
			popUp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(popUp);
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
					Scan_Schedule_Pref_Activity.KEY_REAL_TIME_SCAN, false)) {
				Intent scanIntent = new Intent(context, ScanService.class);
				scanIntent.putExtra(ScanService.COMMAND, ScanService.SCAN);
				scanIntent.putExtra(ScanService.SCAN_TYPE, AV_service.INSTALLATION_SCAN);
				// For PACKAGE_ADDED the data is a package: Uri, so its scheme-specific part is the
				// package name, and that name is passed as SCAN_PATH.
				scanIntent.putExtra(ScanService.SCAN_PATH, intent.getData().getSchemeSpecificPart());
				context.startService(scanIntent);
			}
		}
	}
}
