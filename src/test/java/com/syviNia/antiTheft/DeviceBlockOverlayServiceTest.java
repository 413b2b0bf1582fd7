/*
 * Tests the overlay that blocks the device. An SMS LOCK with the passcode starts the service,
 * which adds a single overlay window that only the passcode removes. The recovery path requests a
 * key by mail, shows a masked address and a countdown, and then accepts that key. Overlays are
 * read back from the service's window manager through Robolectric's shadow.
 */
package com.syviNia.antiTheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.syviNia.license.EscanEncoder;
import com.syviNia.mainTab.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceBlockOverlayServiceTest {

	/**
	 * Lists the views added through the given context's window manager, so the list's size is the
	 * number of overlays shown.
	 */
	private List<View> overlays(Context service) {
		ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	/**
	 * Types a code into the overlay and taps its unblock button.
	 */
	private void unblock(View overlay, String code) {
		((TextView) overlay.findViewById(R.id.editText1)).setText(code);
		overlay.findViewById(R.id.btnUnblock).performClick();
	}

	@Test
	public void lockSmsShowsTheOverlayThatOnlyThePasscodeRemoves() throws Exception {
		Context context = Sms.setUp();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// block_state is turned on before the LOCK command is sent.
		pref.edit().putBoolean("block_state", true).commit();
		Sms.receive("LOCK:" + Sms.PASSCODE);
		assertTrue(pref.getBoolean("custom_screenlock", false));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DeviceBlockOverlayService.class.getName(), started.getComponent().getClassName());

		// a second LOCK adds no second overlay
		DeviceBlockOverlayService service = Robolectric.buildService(DeviceBlockOverlayService.class, started)
				.create().startCommand(0, 1).startCommand(0, 2).get();
		assertEquals(1, overlays(service).size());
		View overlay = overlays(service).get(0);

		// A wrong code leaves the overlay in place and writes the error text into it.
		unblock(overlay, "1111");
		assertEquals(context.getString(R.string.incorrect_password_to_unblock_device),
				((TextView) overlay.findViewById(R.id.tv_block_device_string)).getText().toString());
		assertEquals(1, overlays(service).size());

		unblock(overlay, Sms.PASSCODE);
		assertEquals(0, overlays(service).size());
		assertFalse(pref.getBoolean("custom_screenlock", true));
	}

	@Test
	public void recoveryKeyIsMailedCountedDownAndUnlocks() throws Exception {
		VendorServer server = VendorServer.start();
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Stores the account mail and licence key that the recovery request sends.
		pref.edit().putString("user_email", "abcdef@example.com").putString("ktlk", "LICKEY").commit();
		DeviceBlockOverlayService service = Robolectric.buildService(DeviceBlockOverlayService.class)
				.create().startCommand(0, 1).get();
		View overlay = overlays(service).get(0);

		// the button's android:onClick; Robolectric inflates the overlay in the application, not the service
		service.recoveryPasswordClick(overlay.findViewById(R.id.recovery_password));
		VendorServer.Request request = server.await("/mwscnew/chkstdkeyforandroidpasscode.asp");
		// para1 decodes to fields joined by '{'. Field 0 is the account mail, and field 4 holds
		// the recovery key, then '##', then the licence key. The key is kept here for unlocking
		// later.
		String[] fields = EscanEncoder.androidDecode(request.fields.get("para1")).split("\\{");
		assertEquals("abcdef@example.com", fields[0]);
		String key = fields[4].split("##")[0];
		assertEquals("LICKEY", fields[4].split("##")[1]);
		// Waits up to 5 s (500 x 10 ms) for krecky to be stored, then idles the looper so posted
		// screen updates run.
		for (int i = 0; i < 500 && !pref.contains("krecky"); i++)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();

		// The address is masked after its first three characters, the countdown starts at five
		// minutes, and the recovery button is disabled.
		assertEquals("Recovery key will be emailed to abc****@example.com",
				((TextView) overlay.findViewById(R.id.support_message)).getText().toString());
		assertTrue(((TextView) overlay.findViewById(R.id.timer_message)).getText().toString().contains("05 : 00"));
		assertFalse(overlay.findViewById(R.id.recovery_password).isEnabled());
		unblock(overlay, key);
		assertEquals(0, overlays(service).size());
	}
}
