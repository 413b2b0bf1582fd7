/*
 * Tests the SMS backup and restore screen against a test SMS provider backed by an in-memory
 * SQLite table, with the app's SMSBackupDataSource seeded and read directly. The provider's cursor
 * can pause before leaving the second row: it opens atThird and waits on goOn, which lets the
 * cancel test press Cancel in the middle of a backup. The start helper builds the screen with type
 * "1" for backup or "2" for restore and idles until the wanted message appears. Rows are compared
 * as "address type body" strings.
 */
package com.syviNia.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSbackupDBActivityTest {
	/**
	 * Static so that the provider instance Robolectric creates reaches the same database; setUp
	 * replaces it for every test.
	 */
	static SQLiteDatabase sms;
	/** When set, the provider's cursor waits on it before moving past the second message. */
	static CountDownLatch atThird, goOn;

	/** Stands for the SMS provider (content://sms): one table with the provider's columns. */
	public static class SmsProvider extends TestProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The caller's sort order is ignored and rows always come back by _id, that is, in
			// insertion order.
			return new CursorWrapper(sms.query("sms", projection, selection, args, null, null, "_id")) {
				@Override
				public boolean moveToNext() {
					// Position 1 is the second row, so the pause comes when moving on to the
					// third, with two messages already read.
					if (goOn != null && getPosition() == 1) {
						atThird.countDown();
						try {
							// The wait lasts at most 5 seconds and an interruption is swallowed,
							// so the cursor always moves on.
							goOn.await(5, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
						}
					}
					return super.moveToNext();
				}
			};
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The returned URI ends with the id of the new row.
			return ContentUris.withAppendedId(uri, sms.insert("sms", null, values));
		}
	}

	@Before
	public void setUp() {
		atThird = goOn = null;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A null path gives an in-memory database that is thrown away with the test.
		sms = SQLiteDatabase.create(null);
		sms.execSQL("create table sms (_id integer primary key, thread_id integer, address text, person integer,"
				+ " date integer, read integer, type integer, body text)");
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
	}

	static void addSms(String address, int type, String body) {
		// thread_id is the address length and date is a fixed base plus the body length, so
		// messages differ without a counter; "hello" gets the base plus 5.
		sms.execSQL("insert into sms (thread_id, address, date, read, type, body) values (?, ?, ?, 1, ?, ?)",
				new Object[] { address.length(), address, 1700000000000L + body.length(), type, body });
	}

	static List<String> rows(Cursor cursor) {
		List<String> rows = new ArrayList<>();
		while (cursor.moveToNext())
			rows.add(cursor.getString(cursor.getColumnIndex("address")) + " " + cursor.getString(cursor.getColumnIndex("type"))
					+ " " + cursor.getString(cursor.getColumnIndex("body")));
		cursor.close();
		return rows;
	}

	static List<String> backupRows() {
		SMSBackupDataSource dataSource = new SMSBackupDataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		List<String> rows = rows(dataSource.getBackup());
		dataSource.close();
		return rows;
	}

	/** Starts the screen as the main screen does and idles until it shows a dialog with message. */
	static SMSbackupDBActivity start(String type, String message) throws Exception {
		SMSbackupDBActivity activity = Robolectric
				.buildActivity(SMSbackupDBActivity.class, new Intent().putExtra("type", type)).setup().get();
		for (int i = 0; i < 500 && !message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		return activity;
	}

	static void insertBackup(String... rows) {
		SMSBackupDataSource dataSource = new SMSBackupDataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		for (String row : rows) {
			// Each row is split on spaces into address, type and body, so bodies here cannot
			// contain spaces.
			String[] f = row.split(" ");
			dataSource.Insert_Backup("7", f[0], null, "1700000000000", "1", f[1], f[2]);
		}
		dataSource.close();
	}

	@Test
	public void backupStoresAllButDraftsInPlaceOfTheOldBackup() throws Exception {
		// This old backup row must be gone after the new backup.
		insertBackup("+100 1 old");
		addSms("+111", 1, "hello");
		// The type 3 message is the one left out: the backup holds three rows and the progress
		// maximum is 3.
		addSms("+222", 3, "draft");
		addSms("+222", 2, "sent");
		addSms("+333", 1, "inbox");

		SMSbackupDBActivity activity = start("1", "3 SMS backed up.");
		assertEquals(Arrays.asList("+111 1 hello", "+222 2 sent", "+333 1 inbox"), backupRows());
		// The progress dialog is the first dialog shown; the result dialog comes after it.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(3, progress.getMax());
		assertEquals(3, progress.getProgress());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noSmsOrNoStorageIsToldAndNothingIsReplaced() throws Exception {
		insertBackup("+100 1 old");
		addSms("+222", 3, "draft");
		// Only a draft exists, so nothing is backed up and the old row stays.
		start("1", "No SMS found.");
		// With storage unmounted, even a real message gets the SD card message and no backup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		addSms("+111", 1, "hello");
		start("1", "No SD card detected. Insert an SD card and try again.");
		assertEquals(Arrays.asList("+100 1 old"), backupRows());
	}

	@Test
	public void cancelStopsTheBackup() throws Exception {
		for (int i = 0; i < 5; i++)
			addSms("+111", 1, "sms" + i);
		atThird = new CountDownLatch(1);
		goOn = new CountDownLatch(1);
		SMSbackupDBActivity activity = Robolectric
				.buildActivity(SMSbackupDBActivity.class, new Intent().putExtra("type", "1")).setup().get();
		// The cursor has reached its pause, with two messages read.
		assertTrue(atThird.await(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Released only after Cancel, so the backup resumes already cancelled.
		goOn.countDown();
		// The default executor runs one task after the other: this one runs once the backup has ended.
		CountDownLatch ended = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
		assertTrue(ended.await(5, TimeUnit.SECONDS));
		assertTrue(activity.isFinishing());
		// Only the two messages read before the pause were stored; the cancel kept the other three
		// out.
		assertEquals(Arrays.asList("+111 1 sms0", "+111 1 sms1"), backupRows());
	}

	@Test
	public void restoreWritesTheBackupBackToTheProvider() throws Exception {
		insertBackup("+111 1 hello", "+222 2 sent");
		start("2", "2 SMS restored.");
		// The restore writes the backup rows back to the provider in their stored order.
		assertEquals(Arrays.asList("+111 1 hello", "+222 2 sent"), rows(sms.query("sms", null, null, null, null, null, "_id")));
	}
}
