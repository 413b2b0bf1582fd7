/*
 * Builds the state and input that the SMS command tests need. setUp stores the encoded admin
 * passcode and sets the filter mode. receive broadcasts a single-part GSM SMS-DELIVER PDU the way
 * the platform delivers a received SMS.
 */
package com.syviNia.antiTheft;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.android.internal.telephony.GsmAlphabet;
import com.syviNia.license.EscanEncoder;

import java.io.ByteArrayOutputStream;

/** Test helper: the admin passcode, and an SMS arriving as the system broadcasts it. */
public class Sms {
	public static final String PASSCODE = "4321";

	/** Stores the admin passcode and turns the SMS filter on, which the SMS receiver needs. */
	public static Context setUp() {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("cn_dsa", EscanEncoder.androidEncode(PASSCODE)).putString("callnsms_mode", "blacklist").commit();
		return context;
	}

	/** Broadcasts SMS_RECEIVED with one GSM deliver PDU from +15551234567. */
	public static void receive(String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String from = "15551234567";
		pdu.write(0x00); // no service centre
		pdu.write(0x04); // SMS-DELIVER
		// The address length counts digits, here 11, not bytes.
		pdu.write(from.length());
		pdu.write(0x91); // international number
		for (int i = 0; i < from.length(); i += 2)
			pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | (from.charAt(i) - '0'));
		pdu.write(0x00); // protocol
		pdu.write(0x00); // 7-bit alphabet
		byte[] time = { 0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0x00 };
		pdu.write(time, 0, time.length);
		// The packed array begins with its septet count, which serves as the PDU's user data
		// length.
		byte[] data = GsmAlphabet.stringToGsm7BitPacked(text);
		pdu.write(data, 0, data.length);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
