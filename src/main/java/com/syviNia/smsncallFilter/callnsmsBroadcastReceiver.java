/*
 * Receives phone-state and incoming-SMS broadcasts and routes them to the call and SMS filters.
 * First it compares a stored, encoded timestamp with the clock and locks the application if the
 * clock is earlier. If the filter mode is "none" it then stops. Ringing and idle states go to
 * CallBlockerService together with the mode. An SMS is first checked for an anti-theft command and
 * then run through SMSBlockerService, and checkBlockSMS applies its verdict.
 */
package com.syviNia.smsncallFilter;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.syviNia.antiTheftCloud.AntiTheftFunctioning;
import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mainTab.R;

public class callnsmsBroadcastReceiver extends BroadcastReceiver
{
	ContentResolver contentResolver;
	String phone_number;
	private static final String TAG = "callnsmsBroadcastReceiver";

	
	/**
	 * BLOCK aborts the broadcast, which on an ordered SMS broadcast keeps lower-priority receivers
	 * from getting it, then logs the sender in the filter log and posts a notification. UNBLOCK
	 * does nothing, so the message goes on as normal.
	 */
	private void checkBlockSMS(Context context, SMSBlockerService smsBlocker)
	{
		int blockData = smsBlocker.checkIfHasToBeBlocked();
		if (blockData == SMSBlockerService.BLOCK)
		{
			abortBroadcast();
			Database data = new Database(context);
			data.open();
			data.insertIntoFilterLog(smsBlocker.getPhoneNumber(), Database.SMS);
			data.close();
			commonGlobalVariables.callNSMSNotification(context, String.format(context.getString(R.string.sms_blocked_from_s), smsBlocker.getPhoneNumber()));
			
		}
		else if (blockData == SMSBlockerService.UNBLOCK_WITH_POPUP)
		{
			Intent myIntent = new Intent(context, BlockPopUp.class);
			Bundle mybundle = new Bundle();
			mybundle.putString("type", "sms");
			mybundle.putString("phone_number", smsBlocker.getPhoneNumber());
			mybundle.putString("phone_message", smsBlocker.getMessage());
			myIntent.putExtras(mybundle);
			// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context has no task to start
			// the popup in.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(myIntent);
		}

	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		
		SharedPreferences mysp = PreferenceManager.getDefaultSharedPreferences(context);
		String timeStamp = EscanEncoder.androidDecode(mysp.getString("itfs", null)).trim();
		// The decoded value "UNKNOWN" skips the clock check; any other value must parse as epoch
		// milliseconds.
		if ((timeStamp.equals("UNKNOWN") == false))
		{
			Long oldTimeStamp = Long.valueOf(timeStamp);
			Long currentTimeStamp = System.currentTimeMillis();
			if (currentTimeStamp < oldTimeStamp)
			{
				// current time is earlier than the stored initialization time
				commonGlobalVariables.BlockApplication(context);
				return;
			}
		}
		
		String mode = mysp.getString("callnsms_mode", "none");
		// With mode none, neither calls nor SMS are filtered, and no anti-theft command is
		// processed either, since that check comes later.
		if (mode.equals("none") == true)
			return;

		if (intent.getAction().equals("android.intent.action.PHONE_STATE"))
		{
			// Ringing passes the caller's number and idle passes only the state; each state gets a
			// new CallBlockerService.
			if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING))
			{
				Intent myIntent = new Intent(context, CallBlockerService.class);
				myIntent.putExtra("number", intent.getStringExtra("incoming_number"));
				CallBlockerService cb = new CallBlockerService(context);
				cb.start(myIntent, mode);
			}

			if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_IDLE))
			{
				Intent myIntent = new Intent(context, CallBlockerService.class);
				myIntent.putExtra("state", TelephonyManager.EXTRA_STATE_IDLE);
				CallBlockerService cb = new CallBlockerService(context);
				cb.start(myIntent, mode);
			}
		}
		else if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
		{
			WriteLogToFile.write_general_log(context);
			//check for anti theft functionality
			new AntiTheftFunctioning(context);	
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				// The anti-theft action is applied before blocking is decided, so a command SMS is
				// acted on whatever the filter verdict is, and it can still be blocked afterwards.
				SMSBlockerService smsBlocker = new SMSBlockerService(intent, context);
				int antiTheftAction=smsBlocker.checkMessage();
				new AntiTheftFunctioning(context).performAction(antiTheftAction);
				checkBlockSMS(context, smsBlocker);
			}
		}
	}
}
