/*
 * Checks the SMS side of the filter. setUp enables the receiver and stores a black-list rule by
 * number, a black-list rule by text only and a white-list number. Each test sets the mode and
 * sends SMS_RECEIVED through blocked, counting a new filter log row as a block. One test covers
 * the pop-up answers in mode "both". Another shows that an "itfs" time stored in the future
 * disables the receiver.
 */
package com.syviNia.smsncallFilter;

import static com.syviNia.smsncallFilter.FilterTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.license.EscanEncoder;
import com.syviNia.mainTab.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsFilterTest {

	@Before
	public void setUp() {
		enableReceiver();
		Database d = db();
		// An empty text blocks every message from that number.
		d.insertTypeSMS("5550101", 1, "");
		// An empty number blocks any sender whose body contains "prize", as the test at 615
		// expects.
		d.insertTypeSMS("", 1, "prize");
		d.insertTypeBoth("5550102", 0);
		d.close();
	}

	private static boolean blocked(String from, String body) {
		int before = logCount();
		receiveSms(from, body);
		// For SMS, only a new log row shows a block. There is no counterpart to the endCall
		// counter.
		return logCount() > before;
	}

	@Test
	public void eachModeBlocksWhatItNames() {
		prefs("blacklist", false, false);
		assertTrue(blocked("+15550101", "hello"));
		// The text rule matches a word inside a longer body.
		assertTrue(blocked("+15550103", "you won a prize"));
		assertEquals("SMS blocked from +15550103", blockedNotification());
		assertFalse(blocked("+15550103", "hello"));

		prefs("whitelist", false, false);
		// A white-listed sender passes in whitelist mode even though the body contains the
		// black-listed text.
		assertFalse(blocked("+15550102", "prize"));
		assertTrue(blocked("+15550103", "hello"));

		prefs("none", false, false);
		assertFalse(blocked("+15550101", "hello"));
		// All SMS entries use type 0, and 5550103 appears twice: once from the text rule and once
		// from whitelist mode.
		assertEquals("[0:+15550101, 0:+15550103, 0:+15550103]", filterLog());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	/** Receives an SMS from an unknown sender in mode "both" and answers the pop-up. */
	private static void askAbout(String from, int button) {
		// An unknown sender in mode "both" is not logged. Instead, BlockPopUp is started with type
		// "sms", the number and the body.
		assertFalse(blocked(from, "hello"));
		Intent asked = shadowOf(app()).getNextStartedActivity();
		assertEquals("sms " + from + " hello", asked.getStringExtra("type") + " " + asked.getStringExtra("phone_number") + " "
				+ asked.getStringExtra("phone_message"));
		BlockPopUp popUp = Robolectric.buildActivity(BlockPopUp.class, asked).setup().get();
		// The tr_sms row is shown for SMS, whereas CallFilterTest expects it hidden for calls.
		assertEquals(View.VISIBLE, popUp.findViewById(R.id.tr_sms).getVisibility());
		assertEquals("Incoming SMS", ((TextView) popUp.findViewById(R.id.tvIncomingCall)).getText().toString());
		popUp.findViewById(button).performClick();
		// Either button finishes the pop-up after storing the answer.
		assertTrue(popUp.isFinishing());
	}

	@Test
	public void bothModeAsksAboutUnknownSenders() {
		prefs("both", false, false);
		assertTrue(blocked("+15550101", "hello"));
		assertFalse(blocked("+15550102", "prize"));
		askAbout("+15550104", R.id.tv_block_popup_addToBlackList);
		assertTrue(blocked("+15550104", "hello"));
		askAbout("+15550105", R.id.tv_block_popup_addToWhiteList);
		assertFalse(blocked("+15550105", "hello"));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void clockSetBeforeTheInstallTimeBlocksTheApp() {
		prefs("blacklist", false, false);
		ComponentName receiver = new ComponentName(app(), callnsmsBroadcastReceiver.class);
		// Sets parentalLockState and stores an encoded "itfs" time one day (86400000 ms) ahead of
		// now.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("parentalLockState", true)
				.putString("itfs", EscanEncoder.androidEncode(String.valueOf(System.currentTimeMillis() + 86400000L))).commit();
		// The SMS from a black-listed number is not logged. The receiver disables itself and
		// clears parentalLockState.
		assertFalse(blocked("+15550101", "hello"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app().getPackageManager().getComponentEnabledSetting(receiver));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("parentalLockState", true));

		enableReceiver();
		// With the stored time a day in the past and the receiver enabled again, the same SMS is
		// blocked.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("itfs", EscanEncoder.androidEncode(String.valueOf(System.currentTimeMillis() - 86400000L))).commit();
		assertTrue(blocked("+15550101", "hello"));
	}
}
