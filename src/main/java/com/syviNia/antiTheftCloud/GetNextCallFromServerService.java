/*
 * Polling service that posts the device ids to the getnextcall endpoint and splits the reply on
 * DATA_SEPARATER. When the interval in minutes changes, it re-arms the alarm; then it passes the
 * feature status and sync id on. A failed exchange simply ends the run and leaves the existing
 * alarm in place.
 */
package com.syviNia.antiTheftCloud;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanException;
import com.syviNia.license.EscanServerCommunication;

/**
 * Started by the alarm commonGlobalVariables.setAlarm arms: asks the cloud anti-theft server for
 * the next command. The answer is "feature status{sync id{minutes to the next call"; the commands
 * go to MainIntentService as a push message's do.
 */
public class GetNextCallFromServerService extends IntentService {

	public GetNextCallFromServerService() {
		super("GetNextCallFromServerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String reply;
		try {
			reply = new EscanServerCommunication(this).communicate(AntiTheft_LoginActivity.SERVER_URL + "/getnextcall",
					AntiTheft_LoginActivity.deviceParameters(this), EscanServerCommunication.POST);
		} catch (EscanException e) {
			return;
		}
		WriteLogToFile.write_general_log("GetNextCallFromServerService - reply = " + reply, this);
		// The separator is escaped with a backslash so that split treats it as a literal character
		// rather than as regular-expression syntax.
		String[] values = reply.split("\\" + commonGlobalVariables.DATA_SEPARATER);
		int nextRequestTime = Integer.parseInt(values[2]);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored interval defaults to 1440 minutes. A reply of 30 after 1440 saves 30 and
		// reschedules; a repeated 30 leaves the alarm alone.
		if (nextRequestTime != pref.getInt(commonGlobalVariables.NEXT_REQUEST_TO_SERVER, 1440)) {
			pref.edit().putInt(commonGlobalVariables.NEXT_REQUEST_TO_SERVER, nextRequestTime).commit();
			commonGlobalVariables.setAlarm(this, nextRequestTime);
		}
		CommonUtilities.callMainIntentServiceUsingFeatureStatus(this, Integer.parseInt(values[0]),
				Integer.parseInt(values[1]));
	}
}
