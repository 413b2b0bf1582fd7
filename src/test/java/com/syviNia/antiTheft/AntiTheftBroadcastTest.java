/*
 * Follows SIM watch from setup to unblocking. Setup stores the passcode and the alternate
 * contacts, and a boot with the same SIM does nothing. A SIM change texts the alternate phone,
 * uploads a mail with the new serial and number, and opens the lock screen, which only the stored
 * passcode clears.
 */
package com.syviNia.antiTheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.syviNia.additional.ContactDetails;
import com.syviNia.antiTheftCloud.Block;
import com.syviNia.antiTheftCloud.EnterAntiLost1;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mainTab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class AntiTheftBroadcastTest {

	/**
	 * Sends the intent without a component, so manifest receivers match it by action, then idles
	 * the main looper so they run before the caller checks anything.
	 */
	private static void broadcast(Context context, String action) {
		context.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newSimIsToldToTheAlternateContactsAndBlocksUntilThePasscode() throws Exception {
		VendorServer server = VendorServer.start();
		Context context = Sms.setUp();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setSimSerialNumber("8991000000000000001");
		SIMWatchPreference screen = Robolectric.buildActivity(SIMWatchPreference.class).setup().get();
		// Clicks the first two rows. The second opens the contact screen, built here from the
		// intent it started, and both alternate contacts are typed into it.
		screen.getListView().performItemClick(null, 0, 0);
		screen.getListView().performItemClick(null, 1, 1);
		ContactDetails contacts = Robolectric.buildActivity(ContactDetails.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		((EditTextPreference) contacts.findPreference("phone_simwatch_address")).setText("+15550001111");
		((EditTextPreference) contacts.findPreference("email_simwatch_address")).setText("alt@example.com");

		// The serial is unchanged since setup, so the boot broadcast starts no activity.
		broadcast(context, Intent.ACTION_BOOT_COMPLETED);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A different serial plus a line number make the next SIM-state broadcast count as a
		// change.
		telephony.setSimSerialNumber("8991000000000000002");
		telephony.setLine1Number("+15559998888");
		broadcast(context, "android.intent.action.SIM_STATE_CHANGED");
		// The text goes to the alternate phone and carries the new line number in the sim-changed
		// string.
		assertEquals("+15550001111", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(context.getString(R.string.sim_changed_message_s, "+15559998888"),
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		String mail = EscanEncoder.androidDecode(server.await("/mwscnew/antitheftmobile_simchange.asp").fields.get("para1"));
		// The decoded mail starts with the alternate address and holds the new serial followed by
		// the new number.
		assertTrue(mail, mail.startsWith("alt@example.com{") && mail.contains("{8991000000000000002{+15559998888"));

		Intent lock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(lock.getBooleanExtra(Block.IS_SIMWATCH_BLOCK, false));
		ComponentName lockScreen = new ComponentName(context, EnterAntiLost1.class);
		EnterAntiLost1 blocked = Robolectric.buildActivity(EnterAntiLost1.class, lock).setup().get();
		((TextView) blocked.findViewById(R.id.etPassword)).setText("9999");
		// A wrong code shows the error, and the lock screen component stays enabled.
		blocked.findViewById(R.id.btnEnter).performClick();
		assertEquals(context.getString(R.string.secret_Code_incorrect),
				((TextView) blocked.findViewById(R.id.tvSecretCodeError)).getText().toString());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(lockScreen));

		((TextView) blocked.findViewById(R.id.etPassword)).setText(Sms.PASSCODE);
		// The stored passcode clears is_blocked, disables the lock screen component and closes the
		// screen.
		blocked.findViewById(R.id.btnEnter).performClick();
		assertFalse(pref.getBoolean("is_blocked", true));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(lockScreen));
		assertTrue(blocked.isFinishing());
	}
}
