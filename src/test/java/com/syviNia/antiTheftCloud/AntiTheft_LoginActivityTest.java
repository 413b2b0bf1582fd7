/*
 * Tests cloud sign-in. A good sign-in closes the screen, registers the device with the server,
 * saves the account mail, marks the registration and schedules the daily poll. A blank field is
 * refused without contacting the server. A server refusal shows an error and leaves the device
 * unregistered.
 */
package com.syviNia.antiTheftCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.syviNia.mainTab.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.CloudAntiTheftServer;

@RunWith(RobolectricTestRunner.class)
public class AntiTheft_LoginActivityTest {
	private CloudAntiTheftServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh server from CloudRegistrationTest; it records the devices it
		// registers and has a signInReply the tests can change.
		server = CloudRegistrationTest.cloudServer();
		app = RuntimeEnvironment.getApplication();
	}

	/** Types the account into the sign-in screen, taps Sign in and waits for the answer. */
	static AntiTheft_LoginActivity signIn(String email, String password) throws Exception {
		AntiTheft_LoginActivity activity = Robolectric.buildActivity(AntiTheft_LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.etLoginEmail)).setText(email);
		((EditText) activity.findViewById(R.id.etLoginPassword)).setText(password);
		activity.findViewById(R.id.btnLogin).performClick();
		TextView error = (TextView) activity.findViewById(R.id.tvLoginError);
		for (int i = 0; i < 500 && !activity.isFinishing() && error.getText().length() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void signsInStoresTheAccountAndArmsThePoll() throws Exception {
		AntiTheft_LoginActivity activity = signIn("owner@example.com", "secret");

		assertTrue(activity.isFinishing());
		assertEquals(1, server.devices.size());
		assertEquals("owner@example.com", server.devices.get(0).get("email"));
		assertEquals("secret", server.devices.get(0).get("password"));
		// The device's IMEI is sent along with the account.
		assertEquals("356938035643809", server.devices.get(0).get("imei"));
		assertEquals("owner@example.com", PreferenceManager.getDefaultSharedPreferences(app).getString("user_email", null));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The poll repeats every 1440 minutes, one day: 1440 x 60 x 1000 = 86,400,000 ms.
		assertEquals(1440 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(GetNextCallFromServerService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void refusesAnEmptyFieldAndAWrongAccount() throws Exception {
		// A password of one space counts as empty, so nothing reaches the server.
		AntiTheft_LoginActivity activity = signIn("owner@example.com", " ");
		assertEquals(app.getString(R.string.cloud_enter_email_and_password),
				((TextView) activity.findViewById(R.id.tvLoginError)).getText().toString());
		assertTrue(server.devices.isEmpty());

		// A reply of "0" makes the server refuse the account.
		server.signInReply = "0";
		activity = signIn("owner@example.com", "wrong");
		assertFalse(activity.isFinishing());
		assertEquals(app.getString(R.string.cloud_sign_in_refused),
				((TextView) activity.findViewById(R.id.tvLoginError)).getText().toString());
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}
}
