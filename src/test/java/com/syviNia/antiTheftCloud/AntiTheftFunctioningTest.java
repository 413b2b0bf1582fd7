/*
 * Checks that a WIPE command with the right passcode wipes the device only after data wipe is
 * enabled on its preference screen.
 */
package com.syviNia.antiTheftCloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;

import com.syviNia.antiTheft.Data_wipe_preference;
import com.syviNia.antiTheft.Sms;
import com.syviNia.common.DeviceAdminEscanReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AntiTheftFunctioningTest {

	@Test
	public void wipeSmsWipesTheDeviceOnlyWithDataWipeOn() throws Exception {
		Context context = Sms.setUp();
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The app's receiver is made an active device admin, so a wipe that does not happen comes
		// from the setting and not from missing admin rights.
		shadowOf(dpm).setActiveAdmin(new ComponentName(context, DeviceAdminEscanReceiver.class));

		Sms.receive("WIPE:" + Sms.PASSCODE);
		assertEquals(0, shadowOf(dpm).getWipeCalledTimes());

		Data_wipe_preference screen = Robolectric.buildActivity(Data_wipe_preference.class).setup().get();
		// Clicking the first row turns antiTheft_data_wipe on, after which the same SMS wipes
		// once.
		screen.getListView().performItemClick(null, 0, 0);
		assertEquals(true, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("antiTheft_data_wipe", false));
		Sms.receive("WIPE:" + Sms.PASSCODE);
		assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
	}
}
