/*
 * Checks the additional settings screen. With the ADMIN flag set, it shows the unregistered
 * licence state and its notification checkbox can be turned off. Without the flag, that checkbox
 * is disabled.
 */
package com.syviNia.additional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syviNia.mainTab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdditionalActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The flag is committed before the activity is built, because the screen reads it during
	 * setup.
	 */
	private AdditionalActivity open(boolean adminValue) {
		app.getSharedPreferences("ADMIN", Context.MODE_PRIVATE).edit().putBoolean("AdminValue", adminValue).commit();
		return Robolectric.buildActivity(AdditionalActivity.class).setup().get();
	}

	@Test
	public void showsTheLicenceAndLetsTheAdminTurnTheNotificationOff() {
		AdditionalActivity activity = open(true);
		// With no licence stored, both lines show their fallback text.
		assertEquals("Licence key : Not registered", ((TextView) activity.findViewById(R.id.tvLicenseKey)).getText().toString());
		assertEquals("Expiry date : UNKNOWN", ((TextView) activity.findViewById(R.id.tvExpiryDate)).getText().toString());

		CheckBox notification = (CheckBox) activity.findViewById(R.id.cbShowNotification);
		assertTrue(notification.isChecked());
		notification.performClick();
		// Unchecking saves showNotification as false in the default preferences and leaves no
		// notification posted.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("showNotification", true));
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void withoutAdminTheSettingsAreLocked() {
		assertFalse(open(false).findViewById(R.id.cbShowNotification).isEnabled());
	}
}
