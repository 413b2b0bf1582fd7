/*
 * Checks two things. First, PackageUtils reports that blocking needs a permission until the
 * usage-stats app op is allowed for this app's uid and package. Second, each of the two permission
 * screens, once its OK button is pressed, finishes and starts the system settings page for its own
 * permission. The app op mode is set through the Robolectric AppOpsManager shadow, and
 * settingsOpenedBy drives a screen through its full start-up before clicking.
 */
package com.syviNia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.syviNia.mainTab.R;
import com.syviNia.parentalcontrol.utils.PackageUtils;

@RunWith(RobolectricTestRunner.class)
public class PermisionActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds the screen through create, start and resume, presses OK and returns the action of the
	 * activity it started. The isFinishing check fails the test if the screen stays open.
	 */
	private static String settingsOpenedBy(Class<? extends Activity> screen) {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		activity.findViewById(R.id.btnOkCommon).performClick();
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity().getAction();
	}

	@Test
	public void usageAccessIsNeededUntilGrantedAndEachScreenOpensItsSettingsPage() {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// MODE_DEFAULT, the state before any choice is made, still counts as needing the
		// permission.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
		assertTrue(PackageUtils.needPermissionForBlocking(app));
		// Only after the same uid and package are set to MODE_ALLOWED does the check stop asking.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		assertFalse(PackageUtils.needPermissionForBlocking(app));

		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settingsOpenedBy(AccessibilityPermisionActivity.class));
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settingsOpenedBy(DevicePermisionActivity.class));
	}
}
