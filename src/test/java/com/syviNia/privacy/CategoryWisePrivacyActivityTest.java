/*
 * Checks that CategoryWisePrivacyActivity groups installed applications by what their requested
 * permissions allow, and that clicking an application's row opens its system details page.
 * install() adds a package whose requestedPermissions drive the grouping. group() collects the
 * child names of the group whose title starts with the given text followed by " (", so the count
 * suffix in each title doesn't matter.
 */
package com.syviNia.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryWisePrivacyActivityTest {

	private static void install(String packageName, String label, String... permissions) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = packageName;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = packageName;
		pi.applicationInfo.nonLocalizedLabel = label;
		// The grouping is decided from these requested permissions alone.
		pi.requestedPermissions = permissions;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	/** The applications listed under the group with the given title. */
	private static List<Object> group(ExpandableListAdapter adapter, String title) {
		List<Object> names = new ArrayList<Object>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			if (((String) ((Map<?, ?>) adapter.getGroup(g)).get("name")).startsWith(title + " (")) {
				for (int c = 0; c < adapter.getChildrenCount(g); c++) {
					names.add(((Map<?, ?>) adapter.getChild(g, c)).get("name"));
				}
			}
		}
		return names;
	}

	@Test
	public void applicationsAreListedUnderWhatTheirPermissionsAllowAndOpenTheirDetails() {
		install("com.example.maps", "Maps", "android.permission.ACCESS_FINE_LOCATION", "android.permission.INTERNET");
		install("com.example.texter", "Texter", "android.permission.SEND_SMS", "android.permission.READ_SMS");
		CategoryWisePrivacyActivity activity = Robolectric.buildActivity(CategoryWisePrivacyActivity.class).setup().get();
		ExpandableListAdapter adapter = activity.getExpandableListAdapter();

		List<Object> location = group(adapter, "Can track your location");
		assertTrue(location.contains("Maps"));
		assertTrue(!location.contains("Texter"));
		// One permission set can place an application in several groups: the SMS permissions put
		// Texter under both cost and messages.
		assertTrue(group(adapter, "Can cost you money").contains("Texter"));
		assertTrue(group(adapter, "Can read your messages").contains("Texter"));
		assertTrue(!group(adapter, "Can use the camera and microphone").contains("Maps"));

		ExpandableListView list = activity.getExpandableListView();
		// Group 1 is expanded because the test takes it to be the location group; the child
		// position is converted to the flat list position the click needs.
		list.expandGroup(1);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, location.indexOf("Maps"))), 0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		// The click opens the system details screen for the package through a package: URI.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.maps", details.getDataString());
	}
}
