/*
 * Drives the call side of the filter through Robolectric. setUp enables the receiver and stores
 * one black-list call rule (type 1) and one white-list rule (type 0). Each test sets the mode
 * preferences and rings through blocked, which sends PHONE_STATE broadcasts and compares the
 * filter log and the EndCall counter before and after. In mode "both", an unknown number starts
 * BlockPopUp instead of being decided, and the answer given there is checked on the next ring.
 */
package com.syviNia.smsncallFilter;

import static com.syviNia.smsncallFilter.FilterTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.mainTab.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilterTestSupport.EndCall.class)
public class CallFilterTest {

	@Before
	public void setUp() {
		enableReceiver();
		EndCall.ended = 0;
		Database d = db();
		// Stored without the +1 prefix, yet the tests expect "+15550101" to match it.
		d.insertTypeCAll("5550101", 1);
		d.insertTypeBoth("5550102", 0);
		d.close();
	}

	/** Rings from the number, then hangs up; true when the call was ended and logged. */
	private static boolean blocked(String number) {
		// A block has to show up in two places: a new filter log row and an endCall through the
		// EndCall shadow.
		int before = logCount(), ended = EndCall.ended;
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
		boolean blocked = logCount() > before;
		// Ties the two signs together, so a call that is logged but not ended (or ended but not
		// logged) fails here rather than passing as blocked.
		assertEquals(blocked, EndCall.ended > ended);
		// Returns the phone to idle after every ring, as a real call would end, before the next
		// number rings.
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		return blocked;
	}

	@Test
	public void eachModeDecidesIncomingCalls() {
		prefs("blacklist", false, false);
		assertTrue(blocked("+15550101"));
		// The notification ticker carries the number as it arrived, prefix included.
		assertEquals("Call blocked from +15550101", blockedNotification());
		assertFalse(blocked("+15550103"));

		prefs("whitelist", false, false);
		assertFalse(blocked("+15550102"));
		// Android 9+ sends the ringing a second time without incoming_number: that copy is ignored
		assertFalse(blocked(null));
		assertTrue(blocked("+15550103"));

		prefs("both", false, false);
		assertTrue(blocked("+15550101"));
		assertFalse(blocked("+15550102"));
		assertFalse(blocked("+15550104"));
		// 5550104 is in neither list, so mode "both" logs nothing and instead starts BlockPopUp
		// with type "call" and the number.
		Intent asked = shadowOf(app()).getNextStartedActivity();
		assertEquals("call +15550104", asked.getStringExtra("type") + " " + asked.getStringExtra("phone_number"));
		BlockPopUp popUp = Robolectric.buildActivity(BlockPopUp.class, asked).setup().get();
		assertEquals("Incoming call", ((TextView) popUp.findViewById(R.id.tvIncomingCall)).getText().toString());
		assertEquals(View.GONE, popUp.findViewById(R.id.tr_sms).getVisibility());
		// Answering the pop-up stores the number in the black list, so the next ring from it is
		// blocked and logged.
		popUp.findViewById(R.id.tv_block_popup_addToBlackList).performClick();
		assertTrue(blocked("+15550104"));

		prefs("none", false, false);
		assertFalse(blocked("+15550101"));
		// Four call entries (type 1), sorted: 5550101 blocked in blacklist and in both modes,
		// 5550103 in whitelist mode, and 5550104 after the pop-up.
		assertEquals("[1:+15550101, 1:+15550101, 1:+15550103, 1:+15550104]", filterLog());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void contactsAndNonNumericOptionsFollowTheMode() {
		// Every lookup returns one row named Ann, so every number counts as a contact.
		provider(ContactsContract.AUTHORITY, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, new Object[] { "Ann" });
		prefs("whitelist", true, false);
		// With allow_contacts off, being a contact does not save an unknown number in whitelist
		// mode.
		assertTrue(blocked("+15550103"));
		prefs("whitelist", false, true);
		assertFalse(blocked("+15550103"));

		prefs("blacklist", false, false);
		// "Bank" is a non-numeric sender, and blacklist mode lets it through unless
		// block_non_numeric is on.
		assertFalse(blocked("Bank"));
		prefs("blacklist", true, false);
		assertTrue(blocked("Bank"));
		assertFalse(blocked("+15550103"));

		prefs("both", true, true);
		// A contact passes in mode "both" when allow_contacts is on, and no pop-up is started for
		// it.
		assertFalse(blocked("+15550103"));
		assertNull(shadowOf(app()).getNextStartedActivity());
		prefs("both", true, false);
		assertTrue(blocked("Bank"));
		assertFalse(blocked("+15550103"));
		// Without allow_contacts, the same contact is unknown in mode "both" and gets the pop-up.
		assertEquals("+15550103", shadowOf(app()).getNextStartedActivity().getStringExtra("phone_number"));
	}
}
