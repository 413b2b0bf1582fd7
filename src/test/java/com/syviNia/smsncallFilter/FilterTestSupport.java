/*
 * Static helpers shared by the filter tests. They reach the Robolectric application, run the main
 * looper, write the three filter preferences, open the app Database and read its filter log. They
 * also fake the broadcasts the receiver handles: PHONE_STATE, and SMS_RECEIVED carrying a
 * hand-built PDU. The broadcast helpers idle the looper, so when they return the receiver has
 * already run and its log rows can be read. Fake content providers and two shadows stand in for
 * platform services: one runs managed dialogs through the real Activity code, the other counts
 * ended calls.
 */
package com.syviNia.smsncallFilter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telecom.TelecomManager;

import org.robolectric.RuntimeEnvironment;

import com.syviNia.common.Database;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Helpers of the call and SMS filter tests. */
class FilterTestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// Runs every task queued on the main looper, including broadcast delivery and posted UI
		// work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void prefs(String mode, boolean blockNonNumeric, boolean allowContacts) {
		// commit writes synchronously, so a broadcast sent right after already sees the new mode
		// and options.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("callnsms_mode", mode)
				.putBoolean("block_non_numeric", blockNonNumeric).putBoolean("allow_contacts", allowContacts).commit();
	}

	/** Enables the receiver as AllowApplication would for a licensed app. */
	static void enableReceiver() {
		// Tests call this before sending broadcasts, because a disabled receiver is not delivered
		// any. SmsFilterTest shows the app can disable it.
		app().getPackageManager().setComponentEnabledSetting(new ComponentName(app(), callnsmsBroadcastReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	static Database db() {
		// The Database is returned open, and the caller has to close it.
		Database d = new Database(app());
		d.open();
		return d;
	}

	/** The filter log as sorted "type:number" entries. */
	static String filterLog() {
		Database d = db();
		Cursor c = d.getFilterlogCursor();
		java.util.TreeSet<String> log = new java.util.TreeSet<String>();
		while (c.moveToNext())
			log.add(c.getInt(c.getColumnIndex("filter_type")) + ":" + c.getString(c.getColumnIndex("_number")) + "#" + c.getPosition());
		c.close();
		d.close();
		return log.toString().replaceAll("#\\d+", "");
	}

	static int logCount() {
		Database d = db();
		Cursor c = d.getFilterlogCursor();
		// Used as the before and after count by the blocked helpers of the tests.
		int count = c.getCount();
		c.close();
		d.close();
		return count;
	}

	/** The ticker of the "blocked" notification, after checking that it opens FilterLog. */
	static String blockedNotification() {
		// Reads the notification posted under id 3, which is where the tests expect the "blocked"
		// notification.
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
		assertEquals(FilterLog.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		return n.tickerText.toString();
	}

	/** The SMS_RECEIVED broadcast the system sends: an ordered broadcast with one GSM PDU. */
	static void receiveSms(String from, String body) {
		Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED");
		i.putExtra("pdus", new Object[] { pdu(from, body) });
		i.putExtra("format", "3gpp");
		// Sent ordered, the way SMS_RECEIVED is delivered.
		app().sendOrderedBroadcast(i, null);
		idle();
	}

	static void phoneState(String state, String number) {
		Intent i = new Intent("android.intent.action.PHONE_STATE");
		i.putExtra("state", state);
		// number may be null, as in the second ringing broadcast some Android versions send.
		i.putExtra("incoming_number", number);
		app().sendBroadcast(i);
		idle();
	}

	/** A GSM SMS-DELIVER PDU: numeric sender, GSM 7-bit text (letters, digits, spaces). */
	static byte[] pdu(String from, String body) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		// An SMSC length of 0 means no service centre address precedes the message.
		o.write(0);
		o.write(4);
		// The address length counts digits, not octets.
		o.write(digits.length());
		// The type of address is 0x91 for an international number (leading +) and 0x81 otherwise.
		o.write(from.startsWith("+") ? 0x91 : 0x81);
		// Digits are packed in swapped semi-octets, with an odd count padded by F. "15550101"
		// becomes 0x51 0x55 0x10 0x10.
		String d = digits.length() % 2 == 1 ? digits + "F" : digits;
		for (int i = 0; i < d.length(); i += 2)
			o.write(Character.digit(d.charAt(i + 1), 16) << 4 | Character.digit(d.charAt(i), 16));
		// The protocol identifier is 0 and the data coding scheme is 0, which is the GSM 7-bit
		// default alphabet.
		o.write(0);
		o.write(0);
		// A fixed 7-octet service centre time stamp.
		o.write(new byte[] { 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0 }, 0, 7);
		// The user data length counts septets, one per character.
		o.write(body.length());
		int acc = 0, bits = 0;
		for (char c : body.toCharArray()) {
			// Packs 7 bits per character, low bits first, and writes each full octet. "hi" (0x68,
			// 0x69) gives acc 0x34E8 after the second character, so 0xE8 is written and 0x34
			// remains with 6 bits.
			acc |= (c & 0x7f) << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8)
				o.write(acc & 0xff);
		}
		// Writes the leftover bits, which are fewer than 8, as the last octet.
		if (bits > 0)
			o.write(acc);
		return o.toByteArray();
	}

	/** A provider for an authority that answers every query with the same rows. */
	static void provider(String authority, String[] columns, Object[]... rows) {
		// Replaces any provider for that authority. The query ignores the URI, projection and
		// selection and always returns all columns and rows.
		ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(columns);
				for (Object[] row : rows)
					c.addRow(row);
				return c;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	/** Managed dialogs as the platform makes them (onCreateDialog(int, Bundle), removeDialog). */
	@Implements(Activity.class)
	public static class RealDialogs extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// A @Direct call runs Activity's own code, bypassing the shadow, so
			// onCreateDialog(int, Bundle) and the dialog cache behave as on a device.
			return reflector(DirectActivity.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(DirectActivity.class, realActivity).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface DirectActivity {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void removeDialog(int id);
	}

	/** Counts the calls ended through TelecomManager. */
	@Implements(TelecomManager.class)
	public static class EndCall extends ShadowTelecomManager {
		/**
		 * The counter is static, so it lives across tests. CallFilterTest resets it in setUp.
		 */
		static int ended;

		@Implementation
		public boolean endCall() {
			ended++;
			// Returning true reports the call as ended.
			return true;
		}
	}
}
