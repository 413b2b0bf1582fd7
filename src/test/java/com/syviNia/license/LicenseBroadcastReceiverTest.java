/*
 * Drives the licence receiver through its triggers. A registrationNotification broadcast must
 * queue a mail service, which is run against a local GreenMail SMTP server and must mail the
 * expiry notice. It must also leave behind the register notification, a disabled call-and-SMS
 * receiver and an encoded expired flag. Licence-number SMS are built as raw 3GPP PDUs by
 * receiveSms. An error text opens a pop-up showing it, while a key message and any other sender
 * start nothing.
 */
package com.syviNia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.syviNia.common.MailSendingService;
import com.syviNia.mainTab.R;
import com.syviNia.smsncallFilter.callnsmsBroadcastReceiver;

import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LicenseBroadcastReceiverTest {
	/**
	 * SMS from this number are the ones acted on; the same error text from another number must
	 * start nothing.
	 */
	private static final String LICENCE_NUMBER = "+15550100000";
	private Application app;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void expiryMailsTheUserBlocksTheAppAndMarksTheKeyExpired() throws Exception {
		pref.edit().putString("user_email", "ann@example.org").commit();
		// The server listens on the SMTP port from the app's own resources, so the mail service's
		// real send reaches it.
		GreenMail smtp = new GreenMail(new ServerSetup(app.getResources().getInteger(R.integer.mail_smtp_port), null, "smtp"));
		smtp.start();
		try {
			app.sendBroadcast(new Intent("registrationNotification"));
			// Receivers run on the main looper, which must be drained before the queued service
			// start can be read.
			shadowOf(Looper.getMainLooper()).idle();

			Intent mail = shadowOf(app).getNextStartedService();
			assertEquals(MailSendingService.class.getName(), mail.getComponent().getClassName());
			// A started service is only recorded, not run, so the test creates it and delivers the
			// intent itself.
			Robolectric.buildService(MailSendingService.class, mail).create().startCommand(0, 1);
			// Sending happens off the test thread, so the test waits up to 20 s for one message to
			// arrive.
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			MimeMessage received = smtp.getReceivedMessages()[0];
			assertEquals("ann@example.org", received.getAllRecipients()[0].toString());
			assertEquals(app.getString(R.string.trial_period_expired), received.getSubject());
			assertTrue(String.valueOf(received.getContent()).contains("http://www.vendor.example/dwn/mobile"));
		} finally {
			smtp.stop();
		}
		TextView status = (TextView) shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
				.getNotification(1).contentView.apply(app, null).findViewById(R.id.tvMessage);
		assertEquals(app.getString(R.string.please_register_t), status.getText().toString());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, callnsmsBroadcastReceiver.class)));
		// The expired flag is stored encoded under khe and must decode to the string true.
		assertEquals("true", EscanEncoder.androidDecode(pref.getString("khe", null)));
	}

	@Test
	public void anErrorSmsFromTheLicenceNumberShowsItsText() {
		pref.edit().putLong("lastSMSSent", 1).commit();
		receiveSms(LICENCE_NUMBER, "error=Key blocked");

		Intent popUp = shadowOf(app).getNextStartedActivity();
		assertEquals(TimeExpiredPopUp.class.getName(), popUp.getComponent().getClassName());
		TimeExpiredPopUp activity = Robolectric.buildActivity(TimeExpiredPopUp.class, popUp).setup().get();
		assertEquals("Key blocked", ((TextView) activity.findViewById(R.id.tvThreatName)).getText().toString());
		activity.findViewById(R.id.btnOkCommon).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aLicenceSmsEndsAtTheKeyCheckAndOtherSendersAreIgnored() {
		pref.edit().putLong("lastSMSSent", 1).commit();
		receiveSms(LICENCE_NUMBER, "para1=" + EscanEncoder.androidEncode("600{0{ABCD-1234{12/31/2099{01/01/2024{CT"));
		receiveSms("+15550109999", "error=Key blocked");

		// A null return means nothing was started by either message.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(pref.contains("ktlk"));
		assertFalse(pref.contains("csfs"));
	}

	/** Delivers an SMS as the system does: SMS-DELIVER PDUs (UCS-2, 60 characters each), ordered. */
	private void receiveSms(String from, String body) {
		// Digits are packed two per byte, so an odd count gets an F filler. The licence number has
		// 11 digits, which become 12 nibbles in 6 bytes.
		String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
		// Rounds up to 60-character parts: 61 characters give 2 parts, and an empty body gives an
		// empty pdus array.
		int parts = (body.length() + 59) / 60;
		Object[] pdus = new Object[parts];
		for (int p = 0; p < parts; p++) {
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			pdu.write(0x00);
			pdu.write(0x04);
			// The address length counts digits only, so it is 11 here, without the plus or the F.
			pdu.write(from.length() - 1);
			pdu.write(0x91);
			for (int i = 0; i < digits.length(); i += 2)
				pdu.write(Character.digit(digits.charAt(i), 16) | Character.digit(digits.charAt(i + 1), 16) << 4);
			pdu.write(0x00);
			// The 0x00 before this is the protocol id, and 0x08 selects UCS-2 to match the
			// UTF-16BE text below.
			pdu.write(0x08);
			pdu.writeBytes(new byte[] { 0x42, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00 });
			// Each char is two bytes, so a 60-char part is at most 120 bytes and fits the one-byte
			// length written next.
			byte[] text = body.substring(p * 60, Math.min(body.length(), p * 60 + 60)).getBytes(StandardCharsets.UTF_16BE);
			pdu.write(text.length);
			pdu.writeBytes(text);
			pdus[p] = pdu.toByteArray();
		}
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", pdus);
		// The format extra tells the platform's SMS parser to read the PDUs as 3GPP.
		sms.putExtra("format", "3gpp");
		// Sent ordered, as the system delivers SMS_RECEIVED, and the looper is idled so the
		// receivers have run before this returns.
		app.sendOrderedBroadcast(sms, null);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
