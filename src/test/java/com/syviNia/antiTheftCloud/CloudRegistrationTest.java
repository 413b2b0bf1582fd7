/*
 * Drives push registration and the Google sign-in pop-up under Robolectric, and holds two helpers
 * that MainIntentServiceTest reuses. cloudServer starts the stub servers, routes the push host to
 * a CloudAntiTheftServer and gives the telephony shadow a device ID. runNextService waits for the
 * next service the app starts, builds it and runs its onHandleIntent on the test thread. Tests
 * call cloudServer before any network step, and runNextService after each step that starts a
 * service, in the order the app starts them.
 */
package com.syviNia.antiTheftCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;
import com.syviNia.mainTab.GCMIntentService;
import com.syviNia.mainTab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CloudAntiTheftServer;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CloudRegistrationTest {

	/** Starts the cloud anti-theft server stand-in; the device gets an IMEI. */
	static CloudAntiTheftServer cloudServer() throws Exception {
		StubServers.start();
		CloudAntiTheftServer server = new CloudAntiTheftServer();
		// Requests to the push host reach this server, which tests then use to queue commands and
		// build push messages.
		StubServers.route("gcm-server.example", server);
		Context app = RuntimeEnvironment.getApplication();
		// This device ID is the one MainIntentServiceTest later expects inside the decoded locate
		// mail.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		return server;
	}

	/** Runs the next service the app starts, as the system would, and returns its intent. */
	static Intent runNextService(Class<? extends IntentService> expected) throws Exception {
		Intent intent = null;
		// Polls up to 500 times with 10 ms sleeps, about five seconds, because the app may start
		// the service from a background thread; idling the main looper each round lets posted work
		// run first.
		for (int i = 0; i < 500 && intent == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent == null)
				Thread.sleep(10);
		}
		// If no service started within the loop, intent is still null and the test fails here.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		IntentService service = Robolectric.buildService(expected, intent).create().get();
		// onHandleIntent is protected and normally runs on the service's worker thread; calling it
		// by reflection runs it synchronously, so its effects are visible when this returns, and
		// any exception it throws arrives wrapped in InvocationTargetException.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		// Idling again delivers broadcasts and main-thread posts the handler queued, such as the
		// display message the first test collects.
		shadowOf(Looper.getMainLooper()).idle();
		return intent;
	}

	@Test
	public void registrationReachesTheMainScreenWaitingForIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> messages = new ArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				messages.add(intent.getExtras().getString("message"));
			}
		}, new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
		GCMRegistrar.checkDevice(app);
		GCMRegistrar.checkManifest(app);
		// The registrar must start with no registration ID so that register below performs a fresh
		// registration.
		assertEquals("", GCMRegistrar.getRegistrationId(app));

		GCMRegistrar.register(app, "YOUR_GCM_SENDER_ID");
		// Idling lets the registrar's request be dispatched before the result service is looked
		// for.
		shadowOf(Looper.getMainLooper()).idle();
		runNextService(GCMIntentService.class);

		// Exactly one display message is expected, the registered string; the device counts as
		// registered but not as registered on the app's server.
		assertEquals("[" + app.getString(R.string.gcm_registered) + "]", messages.toString());
		assertTrue(GCMRegistrar.isRegistered(app));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void googleSignInPopUpOpensAddingAGoogleAccount() {
		// setup creates, starts and resumes the activity, so its OK button exists; the click must
		// open the add-account settings limited to the com.google type and finish the pop-up.
		GoogleSignInPopUp popUp = Robolectric.buildActivity(GoogleSignInPopUp.class).setup().get();
		popUp.findViewById(R.id.btnOkCommon).performClick();
		Intent next = shadowOf(popUp).getNextStartedActivity();
		assertEquals(Settings.ACTION_ADD_ACCOUNT, next.getAction());
		assertEquals("[com.google]", Arrays.toString(next.getStringArrayExtra(Settings.EXTRA_ACCOUNT_TYPES)));
		assertTrue(popUp.isFinishing());
	}
}
