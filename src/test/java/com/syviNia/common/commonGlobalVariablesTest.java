/*
 * Checks two effects of commonGlobalVariables. BlockApplication and AllowApplication switch the
 * same four broadcast receivers between the disabled and enabled states in the package manager.
 * Notification id 1 shows the please-register text. The receivers array is the only list checked,
 * so a receiver added to either path is tested only if it is listed here.
 */
package com.syviNia.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.syviNia.antiTheft.AntiTheftBroadcast;
import com.syviNia.antivirus.Schedule_Scan_BroadCast;
import com.syviNia.mainTab.R;
import com.syviNia.parental.ParentalBroadcastReceiver;
import com.syviNia.smsncallFilter.callnsmsBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class commonGlobalVariablesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Class<?>[] receivers = { ParentalBroadcastReceiver.class, callnsmsBroadcastReceiver.class,
			Schedule_Scan_BroadCast.class, AntiTheftBroadcast.class };

	private void assertReceivers(int state) {
		// The receiver's simple name is the assertion message, so a failure names the receiver
		// that kept the wrong state.
		for (Class<?> receiver : receivers)
			assertEquals(receiver.getSimpleName(), state,
					app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver)));
	}

	@Test
	public void blockDisablesAndAllowEnablesTheSameReceivers() {
		commonGlobalVariables.BlockApplication(app);
		assertReceivers(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		// Allow must set the explicit enabled state, not the default, for the same receivers to
		// read COMPONENT_ENABLED_STATE_ENABLED.
		commonGlobalVariables.AllowApplication(app);
		assertReceivers(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	@Test
	public void theStatusNotificationAsksToRegister() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// The test posts no notification itself, so id 1 must already exist once the application
		// has started. Its custom content view is inflated against the app to read the message.
		TextView message = (TextView) shadowOf(manager).getNotification(1).contentView.apply(app, null).findViewById(R.id.tvMessage);
		assertEquals(app.getString(R.string.please_register_t), message.getText().toString());
	}
}
