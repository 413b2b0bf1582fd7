/*
 * Checks the settings page mainFilterPage and the FilterLog page against rows written straight
 * into the filter log table. The settings test loads the defaults from the preferences XML, picks
 * each mode in the list dialog and reads back the mode summary and which of the two options are
 * enabled. The log test checks the listed rows, the empty notice and clearing.
 */
package com.syviNia.smsncallFilter;

import static com.syviNia.smsncallFilter.FilterTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.mainTab.R;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FilterPagesTest {

	private static void log(String number, int type) {
		// Opens and closes its own Database, so each row is stored before a page reads the table.
		Database d = db();
		d.insertIntoFilterLog(number, type);
		d.close();
	}

	/** Mode summary, then whether block_non_numeric and allow_contacts are enabled. */
	private static String state(mainFilterPage page) {
		// Gives for example "Black list true false". The test expects block_non_numeric to be
		// enabled only in blacklist and both modes, and allow_contacts only in whitelist and both
		// modes.
		return page.findPreference("callnsms_mode").getSummary() + " " + page.findPreference("block_non_numeric").isEnabled() + " "
				+ page.findPreference("allow_contacts").isEnabled();
	}

	@Test
	public void settingsSetTheModeAndItsOptionsAndShowTheLogCount() {
		log("5550101", 0);
		log("5550102", 1);
		// readAgain is false, so the defaults are written only for keys not yet set. The page then
		// starts in "Both lists".
		PreferenceManager.setDefaultValues(app(), R.xml.smsncallfilter_preferences, false);
		mainFilterPage page = Robolectric.buildActivity(mainFilterPage.class).setup().get();
		assertEquals("Both lists true true", state(page));
		Preference eventLog = page.findPreference("callnsms_event_log");
		// The summary counts the two rows written by log.
		assertEquals("Entries : 2", eventLog.getSummary());

		ListView lv = page.getListView();
		String[] expected = { "Off false false", "Black list true false", "White list false true" };
		for (int mode = 0; mode < 3; mode++) {
			// Position 0 is the mode preference, and the items 0 to 2 of its dialog give off,
			// black list and white list in that order.
			lv.performItemClick(lv.getChildAt(0), 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
			// the list dialog closes itself through a posted dismiss, which Robolectric leaves pending
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			idle();
			assertEquals(expected[mode], state(page));
		}
		// The stored value is the key "whitelist", while the summary shows the label "White list".
		assertEquals("whitelist", PreferenceManager.getDefaultSharedPreferences(app()).getString("callnsms_mode", null));

		// Position 3 is the event log preference, which starts FilterLog.
		lv.performItemClick(lv.getChildAt(3), 3, 3);
		assertEquals(FilterLog.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	private static String rows(ListView lv) {
		// Sorting with the TreeSet makes the result independent of the order rows come from the
		// database. " timed" only shows that a date was printed, not which date.
		TreeSet<String> rows = new TreeSet<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			rows.add(((TextView) row.findViewById(R.id.textNumber)).getText() + " " + ((TextView) row.findViewById(R.id.textName)).getText()
					+ (((TextView) row.findViewById(R.id.textDate)).getText().length() > 0 ? " timed" : ""));
		}
		return rows.toString();
	}

	@Test
	public void filterLogListsWhatWasBlockedAndClears() {
		log("+15550101", 0);
		log("+15550102", 1);
		FilterLog page = Robolectric.buildActivity(FilterLog.class).setup().get();
		ListView lv = page.findViewById(R.id.filter_log_view);
		// The log's type 0 is shown as SMS and type 1 as Call.
		assertEquals("[+15550101 SMS timed, +15550102 Call timed]", rows(lv));
		assertEquals(View.GONE, page.findViewById(R.id.tvNoLog).getVisibility());

		// Clearing empties the list and the table and shows the tvNoLog notice.
		page.findViewById(R.id.btnClearLog).performClick();
		assertEquals("[]", rows(lv));
		assertEquals(View.VISIBLE, page.findViewById(R.id.tvNoLog).getVisibility());
		assertEquals("[]", filterLog());
	}
}
