/*
 * Decides on and acts on one incoming call for each call to start. The decision uses the filter
 * mode passed in ("blacklist", "whitelist" or "both"), the prefs allow_contacts and
 * block_non_numeric, and the call list and shared list in Database. checkIfHasToBeBlocked returns
 * SMSBlockerService's BLOCK, UNBLOCK or UNBLOCK_WITH_POPUP. start turns that result into ending
 * the call with a log entry and a notification, or into BlockPopUp. The class holds only the
 * context it is built with.
 */
package com.syviNia.smsncallFilter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.R;

import java.lang.reflect.Method;

/**
 * Filters an incoming call the way SMSBlockerService filters an SMS. On RINGING the caller's
 * number (extra "number"; the copy of the broadcast without it is ignored, "" is an unknown
 * caller) is decided for the filter mode: a blocked call is ended, logged as a
 * call in the filter log and notified; in mode "both" an unknown number gets BlockPopUp. IDLE
 * (extra "state") ends the call's handling.
 */
public class CallBlockerService {

	private static final String TAG = "CallBlockerService";
	private Context context;

	public CallBlockerService(Context a_Context) {
		context = a_Context;
	}

	public void start(Intent intent, String mode) {
		if (TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra("state"))) {
			WriteLogToFile.write_general_log("CallBlockerService- idle", context);
			return;
		}
		String number = intent.getStringExtra("number");
		if (number == null)
			return;
		int blockData = checkIfHasToBeBlocked(number, mode);
		if (blockData == SMSBlockerService.BLOCK) {
			endCall();
			Database data = new Database(context);
			data.open();
			data.insertIntoFilterLog(number, Database.CALL);
			data.close();
			commonGlobalVariables.callNSMSNotification(context, String.format(context.getString(R.string.call_blocked_from_s), number));
		} else if (blockData == SMSBlockerService.UNBLOCK_WITH_POPUP && number.length() > 0) {
			Intent myIntent = new Intent(context, BlockPopUp.class);
			Bundle mybundle = new Bundle();
			mybundle.putString("type", "call");
			mybundle.putString("phone_number", number);
			myIntent.putExtras(mybundle);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
			// brings forward a BlockPopUp already in the task by clearing the activities above it.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(myIntent);
		}
	}

	private int checkIfHasToBeBlocked(String phone_number, String callMode) {
		WriteLogToFile.write_general_log("CallBlockerService- checkIfHasToBeBlocked " + callMode, context);
		SharedPreferences mysp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean allow_contacts = mysp.getBoolean("allow_contacts", false);
		boolean block_non_numeric = mysp.getBoolean("block_non_numeric", false);
		boolean present_in_contact = false;
		// Contacts are looked up only when allow_contacts is set and the number is not empty; the
		// result matters only in the whitelist and both modes.
		if (allow_contacts && phone_number.length() > 0) {
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone_number));
			Cursor cur = context.getContentResolver().query(lookupUri,
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			present_in_contact = cur.getCount() > 0;
			cur.close();
		}
		// Digits with one optional leading plus. "+4412345" is numeric; "SHOP", "12-34" and an
		// empty number are not.
		boolean numeric = phone_number.matches("^\\+?\\d+");

		Database data = new Database(context);
		data.open();
		// Each lookup reports whether the number is in that table's blacklist or whitelist; the
		// call table and the shared table are weighed equally below.
		int actionInCall = data.callEntryPresent(phone_number);
		int actionInRecord = data.BothEntryPresent(phone_number);
		data.close();

		// Blacklist blocks only on a list match or, with block_non_numeric set, on a non-numeric
		// number; contacts play no part.
		if (callMode.equals("blacklist")) {
			if (actionInCall == Database.IS_PRESENT_IN_BLACKLIST || actionInRecord == Database.IS_PRESENT_IN_BLACKLIST || (block_non_numeric && !numeric))
				return SMSBlockerService.BLOCK;
			return SMSBlockerService.UNBLOCK;
		} else if (callMode.equals("whitelist")) {
			if (actionInCall == Database.IS_PRESENT_IN_WHITELIST || actionInRecord == Database.IS_PRESENT_IN_WHITELIST || (allow_contacts && present_in_contact))
				return SMSBlockerService.UNBLOCK;
			return SMSBlockerService.BLOCK;
		} else if (callMode.equals("both")) {
			// A whitelist entry beats a blacklist entry, then contacts allow, then a non-numeric
			// number blocks, and anything left gets the pop-up. E.g. a number in the call
			// blacklist but in the shared whitelist is let through.
			if (actionInCall == Database.IS_PRESENT_IN_WHITELIST || actionInRecord == Database.IS_PRESENT_IN_WHITELIST)
				return SMSBlockerService.UNBLOCK;
			else if (actionInCall == Database.IS_PRESENT_IN_BLACKLIST || actionInRecord == Database.IS_PRESENT_IN_BLACKLIST)
				return SMSBlockerService.BLOCK;
			else if (allow_contacts && present_in_contact)
				return SMSBlockerService.UNBLOCK;
			else if (block_non_numeric && !numeric)
				return SMSBlockerService.BLOCK;
			return SMSBlockerService.UNBLOCK_WITH_POPUP;
		}
		// Any other mode lets the call through.
		return SMSBlockerService.UNBLOCK;
	}

	/** Ends the ringing call: TelecomManager from Android 9, the telephony service's endCall before. */
	private void endCall() {
		try {
			if (Build.VERSION.SDK_INT >= 28) {
				((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
			} else {
				// Before Android 9 the telephony service's getITelephony is reached by reflection
				// and its endCall is invoked; a failure in either path is only logged.
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				Method getITelephony = tm.getClass().getDeclaredMethod("getITelephony");
				getITelephony.setAccessible(true);
				Object telephony = getITelephony.invoke(tm);
				telephony.getClass().getMethod("endCall").invoke(telephony);
			}
		} catch (Exception e) {
			Log.e(TAG, "endCall: " + e);
		}
	}
}
