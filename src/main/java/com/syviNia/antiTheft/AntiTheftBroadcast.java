/*
 * Receiver that acts only when SIM watch is on and the current SIM serial differs from the one
 * saved in the default preferences. On a change it logs the event, texts the alternate number and
 * posts a SIM-change mail request on a background thread. It then sets is_blocked, enables the
 * EnterAntiLost1 component and starts it in a new task, marked as a SIM-watch block. An SMS
 * failure is only logged, so the mail and the block still happen.
 */
package com.syviNia.antiTheft;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.syviNia.antiTheftCloud.Block;
import com.syviNia.antiTheftCloud.EnterAntiLost1;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * SIM watch: at boot and when the SIM changes state, a SIM other than the one kept by
 * SIMWatchPreference is told to the alternate mobile number (SMS) and e-mail address (the vendor's
 * SIM change service), and the phone is blocked with EnterAntiLost1 until the passcode is entered.
 */
public class AntiTheftBroadcast extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String simSerial = telManager.getSimSerialNumber();
		// The saved serial defaults to the current one, so with nothing stored yet the comparison
		// matches and nothing happens; a null current serial also returns early.
		if (!pref.getBoolean("enable_sim_watch", false) || simSerial == null
				|| simSerial.equals(pref.getString(SIMWatchPreference.SIM_SERIAL_NUMBER, simSerial)))
			return;
		WriteLogToFile.write_general_log("AntiTheftBroadcast - SIM changed", context);
		String number = commonGlobalVariables.checkIfUnknown(telManager.getLine1Number());
		try {
			SmsManager.getDefault().sendTextMessage(pref.getString("phone_simwatch_address", ""), null,
					context.getString(R.string.sim_changed_message_s, number), null, null);
		} catch (Exception e) {
			WriteLogToFile.write_general_log("AntiTheftBroadcast - " + e.getMessage(), context);
		}
		final Context appContext = context.getApplicationContext();
		// The details string joins the serial, the line number and the operator name with braces;
		// request() then puts the address and the IMEI in front of it.
		final ArrayList<NameValuePair> request = EmailSendActivity.request(context,
				pref.getString("email_simwatch_address", ""), simSerial + "{" + number + "{" + telManager.getSimOperatorName());
		// The post runs on its own thread because onReceive runs on the main thread; it uses the
		// application context, which outlives this receiver call.
		new Thread() {
			@Override
			public void run() {
				EmailSendActivity.send(appContext, commonGlobalVariables.URL_SIM_CHANGE, request);
			}
		}.start();

		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("is_blocked", true);
		editor.commit();
		// The block activity is enabled before it is started; DONT_KILL_APP keeps this process
		// running through the component change.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, EnterAntiLost1.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		Intent block = new Intent(context, EnterAntiLost1.class);
		block.putExtra(Block.IS_SIMWATCH_BLOCK, true);
		block.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(block);
	}
}
