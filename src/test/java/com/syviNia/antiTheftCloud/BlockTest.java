/*
 * Tests the Block screen and related screens. Switching block on goes through the device admin
 * request and reports the resulting state over https. A bare home launch closes the lock screen.
 * Leaving with lock watch on requires an alternate contact. A device admin disable request shows
 * uninstall guidance.
 */
package com.syviNia.antiTheftCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.syviNia.common.DeviceAdminActivity;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.mainTab.R;
import com.syviNia.mainTab.UninstallInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class BlockTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ComponentName admin = new ComponentName(context, DeviceAdminEscanReceiver.class);

	/** The state Block reported, over https, to the anti-theft state service. */
	private static String reported(VendorServer server) throws Exception {
		VendorServer.Request request = server.await("/mwscnew/chkatservices1.asp");
		assertTrue(request.https);
		String action = request.fields.get("action");
		server.requests.clear();
		return action.substring(action.lastIndexOf('{') + 1);
	}

	/** Switches Block on: DeviceAdminActivity asks the system, whose answer comes back to Block. */
	private void switchOnAnswering(ActivityController<Block> block, int answer) {
		block.get().getListView().performItemClick(null, 0, 0);
		Intent ask = shadowOf(block.get()).getNextStartedActivityForResult().intent;
		assertEquals(DeviceAdminActivity.class.getName(), ask.getComponent().getClassName());
		DeviceAdminActivity adminActivity = Robolectric.buildActivity(DeviceAdminActivity.class, ask).setup().get();
		Intent system = shadowOf(adminActivity).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, system.getAction());
		assertEquals(admin, system.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		if (answer == Activity.RESULT_OK)
			shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
		shadowOf(adminActivity).receiveResult(system, answer, null);
		assertTrue(adminActivity.isFinishing());
		shadowOf(block.get()).receiveResult(ask, shadowOf(adminActivity).getResultCode(), null);
		block.pause().resume();
	}

	@Test
	public void blockNeedsDeviceAdminAndReportsItsState() throws Exception {
		VendorServer server = VendorServer.start();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		ActivityController<Block> block = Robolectric.buildActivity(Block.class).setup();

		// A cancelled request leaves block off and unchecked, and reports -1.
		switchOnAnswering(block, Activity.RESULT_CANCELED);
		assertFalse(pref.getBoolean(Block.KEY_ENABLE_BLOCK, true));
		assertFalse(block.get().chkEnable.isChecked());
		assertEquals("-1", reported(server));

		switchOnAnswering(block, Activity.RESULT_OK);
		assertTrue(pref.getBoolean(Block.KEY_ENABLE_BLOCK, false));
		assertEquals("1", reported(server));

		// Turning block off needs no admin round trip and reports -1.
		block.get().getListView().performItemClick(null, 0, 0);
		assertFalse(pref.getBoolean(Block.KEY_ENABLE_BLOCK, true));
		assertEquals("-1", reported(server));
	}

	@Test
	public void homeLaunchWithoutExtrasClosesTheLockScreen() {
		// A home launch with no extras finishes the lock screen at once.
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		assertTrue(Robolectric.buildActivity(EnterAntiLost1.class, home).setup().get().isFinishing());
	}

	@Test
	public void leavingWithLockWatchOnAsksForTheAlternateContact() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Lock watch is on with an owner mail but no alternate address, so back is held. Once the
		// alternate address is stored, back closes the screen.
		pref.edit().putBoolean("IS_INTRUDER_SERVICE_ON", true).putString("email_address_locate", "owner@example.com").commit();
		Block block = Robolectric.buildActivity(Block.class).setup().get();
		block.onBackPressed();
		assertFalse(block.isFinishing());
		pref.edit().putString("email_simwatch_address", "alt@example.com").commit();
		block.onBackPressed();
		assertTrue(block.isFinishing());
	}

	@Test
	public void removingTheDeviceAdminShowsHowToUninstall() {
		// The disable request is sent to the receiver by component and starts the uninstall info
		// screen, whose OK button closes it.
		context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED).setComponent(admin));
		shadowOf(Looper.getMainLooper()).idle();
		Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		UninstallInfoActivity activity = Robolectric.buildActivity(UninstallInfoActivity.class, info).setup().get();
		assertEquals(context.getString(R.string.uninstall),
				((android.widget.TextView) activity.findViewById(R.id.commonTitleId)).getText().toString());
		activity.findViewById(R.id.btnOkCommon).performClick();
		assertTrue(activity.isFinishing());
	}
}
