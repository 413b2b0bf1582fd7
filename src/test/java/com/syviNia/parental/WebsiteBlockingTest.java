/*
 * Checks website blocking from the pop-ups through to the browser: the two pop-ups write allow and
 * block entries to Database, WebsiteTypeList switches categories and hands adds and changes to the
 * pop-ups, and MyAccessibilityService reads the browser's address bar and sends the browser home
 * for a blocked site. The accessibility service blocks only while ParentalService runs in a mode
 * that includes websites, so the blocking test starts that service first. save() opens a pop-up
 * with type and row_id extras, or with none when type is negative, types a name and presses OK.
 * browse() gives the accessibility service a window whose only child is an address bar, then
 * compares the global actions before and after the event.
 */
package com.syviNia.parental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import com.syviNia.common.Database;
import com.syviNia.mainTab.R;
import com.syviNia.parentalcontrol.events.MyAccessibilityService;

@RunWith(RobolectricTestRunner.class)
public class WebsiteBlockingTest {

	/** Types a name into a website pop-up and saves it; returns the pop-up. */
	private static Activity save(Class<? extends Activity> popup, int type, long rowId, String name) {
		// A negative type sends an intent without extras, which the pop-ups treat as an add.
		Intent intent = type < 0 ? new Intent() : new Intent().putExtra("type", type).putExtra("row_id", rowId);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(popup, intent).setup();
		Activity activity = controller.get();
		((EditText) activity.findViewById(R.id.edtAddWebsiteName)).setText(name);
		activity.findViewById(R.id.btnOkCommon).performClick();
		return activity;
	}

	/** Shows an address in the browser's address bar; true if the service sent the browser home. */
	private static boolean browse(MyAccessibilityService service, String url) {
		AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
		AccessibilityNodeInfo bar = AccessibilityNodeInfo.obtain();
		// The service finds the address by the browser's address bar view id, so the node carries
		// that id and the event carries the same browser package.
		bar.setViewIdResourceName("com.android.chrome:id/url_bar");
		bar.setText(url);
		shadowOf(root).addChild(bar);
		shadowOf(service).setRootInActiveWindow(root);
		// Only actions performed after this event count, and the first new one must be the home
		// action.
		int before = shadowOf(service).getGlobalActionsPerformed().size();
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
		event.setPackageName("com.android.chrome");
		service.onAccessibilityEvent(event);
		return shadowOf(service).getGlobalActionsPerformed().size() > before
				&& shadowOf(service).getGlobalActionsPerformed().get(before) == AccessibilityService.GLOBAL_ACTION_HOME;
	}

	@Test
	public void blockListAndBlockedCategoryAreBlockedAndTheAllowListPasses() {
		// The scheme and www prefix are dropped when an entry is stored, so it is found as
		// blocked.example.
		assertTrue(save(AddBlockWebsitePopupActivity.class, 0, 0, "https://www.blocked.example").isFinishing());
		assertTrue(save(AddWebsitePopupActivity.class, 0, 0, "http://www.allowed.blocked.example").isFinishing());
		// started with no extras at all, the pop-ups add
		assertTrue(save(AddBlockWebsitePopupActivity.class, -1, 0, "plain.example").isFinishing());
		assertTrue(save(AddWebsitePopupActivity.class, -1, 0, "kids.plain.example").isFinishing());
		Database database = new Database(RuntimeEnvironment.getApplication());
		database.open();
		assertTrue(database.checkBlockWebsite("blocked.example"));
		assertTrue(database.checkWebsite("allowed.blocked.example"));
		assertTrue(database.checkBlockWebsite("plain.example") && database.checkWebsite("kids.plain.example"));
		// Category 0 is switched on, which blocks a social networking address that is in neither
		// list.
		database.insertCategory(0, "Social networking", "", true);
		database.close();

		ServiceController<ParentalService> parental = Robolectric.buildService(ParentalService.class,
				new Intent().putExtra("isRunning", true).putExtra("parental_mode", 1));
		parental.create().startCommand(0, 1);
		MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
		assertTrue(browse(service, "https://www.blocked.example/page"));
		assertEquals("The website blocked.example is blocked by parental control.", ShadowToast.getTextOfLatestToast());
		// An allow entry wins over a block entry for its parent domain, and an address in neither
		// list passes.
		assertFalse(browse(service, "allowed.blocked.example/news"));
		assertTrue(browse(service, "m.facebook.com/home"));
		assertFalse(browse(service, "other.example"));

		// Applications only: websites pass.
		parental.withIntent(new Intent().putExtra("isRunning", true).putExtra("parental_mode", 2)).startCommand(0, 2);
		assertFalse(browse(service, "blocked.example"));
		parental.destroy();
	}

	@Test
	public void popupsRefuseASpaceAndAnExistingName() {
		String space = RuntimeEnvironment.getApplication().getString(R.string.failed_space_not_allowed_in_website);
		String exists = RuntimeEnvironment.getApplication().getString(R.string.entry_already_exist);
		// A name with a space is refused with a toast, and the pop-up stays open.
		assertFalse(save(AddBlockWebsitePopupActivity.class, 0, 0, "bad site.example").isFinishing());
		assertEquals(space, ShadowToast.getTextOfLatestToast());
		assertFalse(save(AddWebsitePopupActivity.class, 0, 0, "bad site.example").isFinishing());
		assertEquals(space, ShadowToast.getTextOfLatestToast());

		save(AddBlockWebsitePopupActivity.class, 0, 0, "site.example");
		assertFalse(save(AddBlockWebsitePopupActivity.class, 0, 0, "www.site.example").isFinishing());
		assertEquals(exists, ShadowToast.getTextOfLatestToast());
		save(AddWebsitePopupActivity.class, 0, 0, "kids.example");
		// The allow pop-up shows the same duplicate toast but still finishes.
		assertTrue(save(AddWebsitePopupActivity.class, 0, 0, "https://kids.example").isFinishing());
		assertEquals(exists, ShadowToast.getTextOfLatestToast());
		// A name already in the allow list can't be blocked; the pop-up finishes with its own
		// toast.
		assertTrue(save(AddBlockWebsitePopupActivity.class, 0, 0, "kids.example").isFinishing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed_website_exist_in_allow_list), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void websiteTypeListSwitchesACategoryAndTheStatusStays() {
		// Finds the Video row by its category name; the test assumes the row exists.
		ListView list = (ListView) Robolectric.buildActivity(WebsiteTypeList.class).setup().get().findViewById(R.id.lvWebsiteType);
		int video = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if ("Video".equals(((HashMap<?, ?>) list.getItemAtPosition(i)).get(Database.KEY_CATEGORY_NAME))) {
				video = i;
			}
		}
		// The switch is written to the database, so a fresh list shows the row on; the second
		// click turns it off again, which the database check reads as category id 1.
		list.performItemClick(null, video, video);
		list = (ListView) Robolectric.buildActivity(WebsiteTypeList.class).setup().get().findViewById(R.id.lvWebsiteType);
		// Seven categories are listed.
		assertEquals(7, list.getCount());
		assertEquals(true, ((HashMap<?, ?>) list.getItemAtPosition(video)).get(Database.KEY_CATEGORY_STATUS));
		list.performItemClick(null, video, video);
		Database database = new Database(RuntimeEnvironment.getApplication());
		database.open();
		assertFalse(database.getCategoryStatus(1));
		database.close();
	}

	@Test
	public void theListsHandAddAndChangeToThePopups() {
		save(AddBlockWebsitePopupActivity.class, 0, 0, "old.example");
		WebsiteTypeList activity = Robolectric.buildActivity(WebsiteTypeList.class).setup().get();
		// The block list button shows block entries; Add then starts the block pop-up with type 0.
		activity.findViewById(R.id.btnBlockList).performClick();
		activity.findViewById(R.id.btnAddWebsite).performClick();
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddBlockWebsitePopupActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(0, add.getIntExtra("type", -1));

		ListView list = (ListView) activity.findViewById(R.id.lvWebsiteType);
		// Clicking an entry starts the pop-up with the change type and that entry's row_id, so
		// saving through it renames the row.
		list.performItemClick(null, 0, 0);
		Intent change = shadowOf(activity).getNextStartedActivity();
		Activity popup = save(AddBlockWebsitePopupActivity.class, change.getIntExtra("type", -1), change.getLongExtra("row_id", -1), "new.example");
		assertTrue(popup.isFinishing());
		// Switching lists away and back reloads the list, which now shows only the renamed entry.
		activity.findViewById(R.id.btnAllowList).performClick();
		activity.findViewById(R.id.btnBlockList).performClick();
		assertEquals("new.example", ((HashMap<?, ?>) list.getItemAtPosition(0)).get(Database.KEY_WEBSITE_NAME));
		assertEquals(1, list.getCount());
	}
}
