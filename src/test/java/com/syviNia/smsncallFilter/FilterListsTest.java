/*
 * Exercises the black and white list pages, with their managed dialogs run by the real Activity
 * code through RealDialogs. The add button opens a type dialog, CallAndSMSPopUp collects the
 * number or text and sets a result code, and the page reacts to that code. The helpers chain these
 * steps: add picks the type, popUp fills and saves the pop-up and feeds its result back, menu
 * opens a row's item dialog, and confirm presses the positive button. The codes seen are 0 for
 * saved, 1 for already in the white list, 2 for already in the black list and 3 for a database
 * error.
 */
package com.syviNia.smsncallFilter;

import static com.syviNia.smsncallFilter.FilterTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.mainTab.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilterTestSupport.RealDialogs.class)
public class FilterListsTest {

	private static String row(ListView lv, int position) {
		// Builds the row fresh from the adapter, so it does not depend on laid-out children. Text
		// rules show as their text in quotes.
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.phoneNoBlacknWhiteList)).getText().toString();
	}

	/** Fills CallAndSMSPopUp as started by the page, saves with Enter and hands the result back. */
	private static int popUp(Activity page, String number) {
		// Takes the start-for-result the page has pending, so it must follow the click that
		// launched the pop-up. Otherwise started is null.
		ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		CallAndSMSPopUp popUp = Robolectric.buildActivity(CallAndSMSPopUp.class, started.intent).setup().get();
		EditText edit = popUp.findViewById(R.id.blocked_phoneno_edt);
		edit.setText(number);
		// Sends both key down and key up. The test below expects only one save from them.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// The pop-up's result code and intent go back to the page through receiveResult, as the
		// platform would deliver them, and the code is returned for checking.
		int result = shadowOf(popUp).getResultCode();
		shadowOf(page).receiveResult(started.intent, result, shadowOf(popUp).getResultIntent());
		return result;
	}

	/**
	 * type is the position clicked in the dialog that btnAddEntry opens.
	 */
	private static int add(Activity page, int type, String number) {
		page.findViewById(R.id.btnAddEntry).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
		return popUp(page, number);
	}

	private static void menu(ListView lv, int position, int item) {
		// Runs pending main-looper work first, so that list updates posted by the previous step
		// are laid out before getChildAt reads the row.
		idle();
		lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
		// item is the position in the row's dialog. In these tests, 0 reopens the pop-up to change
		// the row, 1 deletes the row and 2 empties the list, both after confirm.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void blackListShowsAddsChangesAndDeletesEntries() {
		Database d = db();
		// Two black-list rules, one by number and one by text only. The white-list rule at 178
		// must not appear on this page.
		d.insertTypeCAll("5550101", 1);
		d.insertTypeSMS("", 1, "prize");
		d.insertTypeBoth("5550102", 0);
		d.close();
		blacklistMainPage page = Robolectric.buildActivity(blacklistMainPage.class).setup().get();
		ListView lv = page.findViewById(R.id.blacklist_view);
		// Rows keep insertion order, and the text-only rule shows as its text in quotes.
		assertEquals("5550101 \"prize\"", row(lv, 0) + " " + row(lv, 1));

		// Add a call rule: the leading 0 goes, and Enter saves it once.
		assertEquals(0, add(page, 1, "05550103"));
		// The leading 0 is stripped and the new rule is appended after the two existing rows.
		assertEquals("5550103", row(lv, 2));
		// 5550101 is already a black-list call rule, so the pop-up returns 2 and the page shows
		// the black-list message.
		assertEquals(2, add(page, 2, "5550101"));
		assertEquals("A similar entry already exists in the black list.", message());
		// 5550102 is on the white list, so the code is 1 and the message names the white list.
		assertEquals(1, add(page, 1, "5550102"));
		assertEquals("A similar entry already exists in the white list.", message());

		// Change reopens the pop-up for row 2, and saving replaces that row in place rather than
		// appending.
		menu(lv, 2, 0);
		assertEquals(0, popUp(page, "5550109"));
		assertEquals("5550109", row(lv, 2));
		// Delete removes row 0 after confirm, and the remaining rows move up.
		menu(lv, 0, 1);
		confirm();
		assertEquals("\"prize\" 5550109", row(lv, 0) + " " + row(lv, 1));
		// Item 2 empties the whole black list, while the check at 202 shows the white-list rule is
		// kept.
		menu(lv, 0, 2);
		confirm();
		assertEquals(0, lv.getAdapter().getCount());
		d = db();
		assertEquals(1, d.getWhitelistCursor().getCount());
		d.close();
	}

	private static String message() {
		// The page reports result codes 1, 2 and 3 in an alert dialog, and this reads its message.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
	/** Types the forbidden text into CallAndSMSPopUp as started by the page and clicks Save. */
	private static void saveText(Activity page, String text) {
		ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		CallAndSMSPopUp popUp = Robolectric.buildActivity(CallAndSMSPopUp.class, started.intent).setup().get();
		((EditText) popUp.findViewById(R.id.assign_txt_edt)).setText(text);
		// Saves with the OK button instead of Enter, and expects result code 0.
		popUp.findViewById(R.id.btnOkCommon).performClick();
		assertEquals(0, shadowOf(popUp).getResultCode());
		shadowOf(page).receiveResult(started.intent, 0, shadowOf(popUp).getResultIntent());
	}

	@Test
	public void whiteListAddsTextRulesAndNamesTheOtherList() {
		// The only rule is on the black list, so the white page starts empty.
		db().insertTypeBoth("5550101", 1);
		whitelistMainPage page = Robolectric.buildActivity(whitelistMainPage.class).setup().get();
		ListView lv = page.findViewById(R.id.blacklist_view);
		assertEquals(0, lv.getAdapter().getCount());

		page.findViewById(R.id.btnAddEntry).performClick();
		// Item 0 of the type dialog leads to a text rule entered in assign_txt_edt.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		saveText(page, "meeting");
		assertEquals("\"meeting\"", row(lv, 0));
		// a rule with text only keeps no number when changed
		menu(lv, 0, 0);
		saveText(page, "meetings");
		assertEquals("\"meetings\"", row(lv, 0));

		// Adding a number already on the black list from the white page returns 2.
		assertEquals(2, add(page, 1, "5550101"));
		assertEquals("A similar entry already exists in the black list.", message());
		confirm();
		// Confirming that message starts CallAndSMSPopUp again, carrying the clashing number and
		// dialog_list 0.
		Intent again = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals("5550101", again.getStringExtra("number"));
		assertEquals(0, again.getIntExtra("dialog_list", -1));

		// Result code 3 leads to the database error message instead of the exists dialog.
		shadowOf(page).receiveResult(again, 3, new Intent());
		assertEquals("A database error occurred. Please try again.", message());
		// a second exists result shows its own message and hands its own number to Change
		assertEquals(0, add(page, 1, "5550103"));
		// The first add saved 5550103 (code 0), so the same number now returns 1.
		assertEquals(1, add(page, 1, "5550103"));
		assertEquals("A similar entry already exists in the white list.", message());
		confirm();
		assertEquals("5550103", shadowOf(page).getNextStartedActivityForResult().intent.getStringExtra("number"));
	}

	@Test
	public void popUpTakesNumbersFromContactsCallLogAndSms() {
		// Each fake provider returns one formatted number, and the pop-up is expected to keep only
		// digits and a leading +: "+1 555-0107" becomes "+15550107" and "(555) 0108" becomes
		// "5550108".
		provider("com.android.contacts", new String[] { "data1" }, new Object[] { "+1 555-0107" });
		provider("call_log", new String[] { "_id", "number", "date", "name" }, new Object[] { 1, "(555) 0108", 0L, "Ann" });
		provider("sms", new String[] { "_id", "body", "address", "date" }, new Object[] { 1, "hi", "(555) 0109", 0L });
		CallAndSMSPopUp popUp = Robolectric.buildActivity(CallAndSMSPopUp.class,
				new Intent().putExtra("dialog_type", 2).putExtra("dialog_list", 1)).setup().get();
		EditText edit = popUp.findViewById(R.id.blocked_phoneno_edt);
		String[] numbers = { "+15550107", "5550108", "5550109" };
		// Item 0 has no picker of the app: contacts go through the system ACTION_PICK, which is
		// checked at 273 instead.
		List<Class<? extends ListActivity>> pickers = Arrays.asList(null, LogPicker.class, SMSPicker.class);
		for (int item = 0; item < 3; item++) {
			popUp.findViewById(R.id.btnPicker).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			ShadowActivity.IntentForResult started = shadowOf(popUp).getNextStartedActivityForResult();
			// For contacts, the result carries a data URI, which the com.android.contacts provider
			// answers with its data1 column.
			Intent result = new Intent().setData(android.net.Uri.parse("content://com.android.contacts/data/1"));
			if (pickers.get(item) != null) {
				ListActivity picker = Robolectric.buildActivity(pickers.get(item), started.intent).setup().get();
				ListView lv = picker.getListView();
				// Clicks the first row, with id 1 matching the _id of the fake row.
				lv.performItemClick(lv.getChildAt(0), 0, 1);
				result = shadowOf(picker).getResultIntent();
			} else
				assertEquals(Intent.ACTION_PICK, started.intent.getAction());
			shadowOf(popUp).receiveResult(started.intent, Activity.RESULT_OK, result);
			assertEquals(numbers[item], edit.getText().toString());
		}
		// the SMS-picked number, saved to the black list, blocks an SMS from it
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Enter saved the SMS-picked number to the list named by dialog_list 1. The receiver is
		// enabled only now, for the SMS that follows.
		enableReceiver();
		prefs("blacklist", false, false);
		receiveSms("+15550109", "hello");
		// SMS entries are logged with type 0 and the sender as received, with the +1 prefix.
		assertEquals("[0:+15550109]", filterLog());
	}
}
