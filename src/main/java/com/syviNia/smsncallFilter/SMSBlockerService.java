/*
 * Decides what happens to one incoming SMS. The constructor joins the PDUs from a received-SMS
 * intent into one sender and one body. checkIfHasToBeBlocked combines the filter mode and options
 * from default shared preferences with contact and Database lookups, and returns BLOCK, UNBLOCK or
 * UNBLOCK_WITH_POPUP. checkMessage tests the same body against the anti-theft commands. Both
 * checks only read the fields the constructor filled, so they must be called after it, and neither
 * changes them.
 */
package com.syviNia.smsncallFilter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.util.Log;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.license.EscanEncoder;

public class SMSBlockerService {

	/**
	 * Results of checkIfHasToBeBlocked: the receiver aborts the broadcast on BLOCK, shows a popup
	 * on UNBLOCK_WITH_POPUP and does nothing on UNBLOCK.
	 */
	public static final int BLOCK = 0;
	public static final int UNBLOCK = 1;
	public static final int UNBLOCK_WITH_POPUP = 2;

	/**
	 * Results of checkMessage, passed on as the anti-theft action; IS_NONE means the body matched
	 * no enabled command.
	 */
	public static final int IS_WIPE_MESSAGE = 1;
	public static final int IS_LOCATE_MESSAGE = 2;
	public static final int IS_BLOCK_MESSAGE = 3;
	
	public static final int IS_NONE = 0;

	public String phone_number;
	private String message = "";
	private Context context;
	private static final String TAG = "SMSBlockerService";

	/**
	 * Without extras both fields keep their defaults: phone_number stays null and message stays
	 * empty.
	 */
	public SMSBlockerService(Intent intent, Context a_Context) {
		Bundle bundle = intent.getExtras();
		context = a_Context;
		if (bundle != null) {
			// ---retrieve the SMS message received---
			Object[] pdus = (Object[]) bundle.get("pdus");
			SmsMessage[] sms = new SmsMessage[pdus.length];
			for (int i = 0; i < sms.length; i++) {
				sms[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
			}
			// A long SMS arrives as several PDUs from the same sender, so the address is taken
			// from the first part while the loop below appends every part's body in order to
			// rebuild the full text.
			if (sms.length != 0)
				phone_number = sms[0].getDisplayOriginatingAddress();
			for (SmsMessage currentMessage : sms) {
				message += currentMessage.getDisplayMessageBody();
			}
		}
	}

	public int checkIfHasToBeBlocked() {
		WriteLogToFile.write_general_log("SMSBlockerService- checkIfHasToBeBlocked",
				context);
		boolean allow_contacts = false;
		boolean present_in_contact = false;
		SharedPreferences mysp = PreferenceManager
				.getDefaultSharedPreferences(context);
		String smsMode = mysp.getString("callnsms_mode", "none");
		int flag = UNBLOCK;
		allow_contacts = mysp.getBoolean("allow_contacts", false);
		boolean block_non_numeric = mysp.getBoolean("block_non_numeric", false);
		// Look up the sender in the contacts
		if (allow_contacts) {
			// The contacts query runs only when contacts are allowed; otherwise present_in_contact
			// stays false, and the whitelist and both branches check allow_contacts again before
			// using it.
			Uri lookupUri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone_number));
			Cursor cur = context.getContentResolver().query(lookupUri,
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cur.getCount() > 0) {
				present_in_contact = true;
			}
			cur.close();
		}

		// In blacklist mode a non-numeric sender such as "BANK" is blocked before any Database
		// lookup is made.
		if (smsMode.equals("blacklist") == true
				&& block_non_numeric && !isNumeric(phone_number)) {
			return BLOCK;
		}

		Database data = new Database(context);
		data.open();
		// Each fallback runs only while the previous lookup returned IS_NOT_PRESENT, so the
		// number-and-text check takes precedence over CheckSmsInAny, which takes precedence over
		// checkSmsTextInAny; actionInRecord is looked up separately and either result can decide
		// below.
		int actionInTextFilters = data.CheckSmsInTextFilters(phone_number,
				message);
		if (actionInTextFilters == Database.IS_NOT_PRESENT) {// not found in nominal
			actionInTextFilters = data.CheckSmsInAny(phone_number);
			if (actionInTextFilters == Database.IS_NOT_PRESENT)// not found in $any$
				actionInTextFilters = data.checkSmsTextInAny(message);
		}

		int actionInRecord = data.BothEntryPresent(phone_number);
		data.close();

		// Any mode other than the three named ones leaves flag at UNBLOCK. Blacklist mode blocks
		// only on a blacklist hit from either lookup, since the non-numeric case has already
		// returned above.
		if (smsMode.equals("blacklist") == true) {

			flag = UNBLOCK;

			if (actionInTextFilters == Database.IS_PRESENT_IN_BLACKLIST
					|| actionInRecord == Database.IS_PRESENT_IN_BLACKLIST)
				flag = BLOCK;
			else if (!block_non_numeric || isNumeric(phone_number))
				flag = UNBLOCK;

		} else if (smsMode.equals("whitelist") == true) {
			WriteLogToFile.write_general_log(
					"SMSBlockerService- whitelist mode", context);
			// Whitelist mode blocks by default and lets through only whitelist hits or, when
			// contacts are allowed, known contacts.
			flag = BLOCK;

			if ((actionInTextFilters == Database.IS_PRESENT_IN_WHITELIST)
					|| (actionInRecord == Database.IS_PRESENT_IN_WHITELIST))
				flag = UNBLOCK;
			else if (allow_contacts && present_in_contact)
				flag = UNBLOCK;
		} else if (smsMode.equals("both") == true) {
			WriteLogToFile.write_general_log(
					"SMSBlockerService- unblock with pop", context);
			// Both mode checks in priority order: a whitelist hit beats a blacklist hit, then
			// contacts, then the non-numeric rule, and a sender matching none of them gets the
			// popup. Example: sender "BANK" with block_non_numeric on, in no list and not a
			// contact, returns BLOCK.
			flag = UNBLOCK_WITH_POPUP;
			if ((actionInTextFilters == Database.IS_PRESENT_IN_WHITELIST)
					|| (actionInRecord == Database.IS_PRESENT_IN_WHITELIST))
				flag = UNBLOCK;
			else if ((actionInTextFilters == Database.IS_PRESENT_IN_BLACKLIST)
					|| (actionInRecord == Database.IS_PRESENT_IN_BLACKLIST))
				flag = BLOCK;
			else if (allow_contacts && present_in_contact)
				flag = UNBLOCK;
			else if (block_non_numeric && !isNumeric(phone_number))
				return BLOCK;

		}
		return flag;
	}
	/**
	 * Each command is its prefix plus the decoded preference value, compared against the whole
	 * trimmed, upper-cased body, and it counts only if its preference switch is on. Only the body
	 * is upper-cased; the decoded value is trimmed but keeps its case. Wipe is tested first, then
	 * locate, then lock.
	 */
	public int checkMessage()
	{
		SharedPreferences pmanager = PreferenceManager
				.getDefaultSharedPreferences(context);
		String actualPassword = EscanEncoder.androidDecode(pmanager.getString(
				"cn_dsa", null));
		String message_upper = message.toUpperCase().trim();
		if(message_upper.equals("WIPE:" + actualPassword.trim())  && pmanager.getBoolean("antiTheft_data_wipe", false)==true)
			return IS_WIPE_MESSAGE;
		else if(message_upper.equals("LOCATE:" + actualPassword.trim()) && pmanager.getBoolean("enable_gps", false)==true)
			return IS_LOCATE_MESSAGE;
		else if(message_upper.equals("LOCK:" + actualPassword.trim()) && pmanager.getBoolean("block_state", false)==true)
			return IS_BLOCK_MESSAGE;
		return IS_NONE;
	}

	public String getMessage() {
		WriteLogToFile.write_general_log("SMSBlockerService- getmsg",
				context);
		return message;
	}

	public String getPhoneNumber() {
		WriteLogToFile.write_general_log("SMSBlockerService- getphn",
				context);
		return phone_number;
	}

	/**
	 * Whole-string match of an optional leading plus followed by at least one digit, so
	 * "+15551234" passes while "555-1234" and "BANK" fail.
	 */
	private boolean isNumeric(String phone_number) {
		WriteLogToFile.write_general_log("SMSBlockerService- is numrc", context);
		try {

			phone_number.matches("^\\+?\\d+");
		} catch (Exception e) {
			Log.e(TAG, "isNumeric: " + e);
		}
		return phone_number.matches("^\\+?\\d+");
	}
	

};
