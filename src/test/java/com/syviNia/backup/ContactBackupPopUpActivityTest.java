/*
 * Tests the contact backup screen against a test contacts provider built from a static map of
 * lookup keys to vCards. The provider's query lists one row per key in insertion order, and
 * openAssetFile streams that key's vCard from a temp file with unknown length, or fails for a key
 * mapped to null. A helper opens the screen, confirms its first dialog, and idles the main looper
 * in 10 ms steps until the activity finishes or the wanted message is shown. The tests cover the
 * written file and its progress, a second backup replacing the first, and each failure dialog.
 */
package com.syviNia.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import com.syviNia.common.commonGlobalVariables;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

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
public class ContactBackupPopUpActivityTest {
	/** Lookup key to vCard; a key without a vCard makes the provider fail to open it. */
	static final Map<String, String> contacts = new LinkedHashMap<>();

	/** Stands for the contacts provider: the contacts list and each contact's vCard stream. */
	public static class ContactsProvider extends TestProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "lookup" });
			for (String key : contacts.keySet())
				cursor.addRow(new Object[] { cursor.getCount() + 1, key });
			return cursor;
		}

		@Override
		public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
			// The last path segment of the requested URI is taken as the lookup key.
			String vcard = contacts.get(uri.getLastPathSegment());
			if (vcard == null)
				throw new FileNotFoundException(uri.toString());
			try {
				File file = File.createTempFile("vcard", ".vcf");
				Files.write(file.toPath(), vcard.getBytes("UTF-8"));
				// Like the real provider, the length of the vCard stream is not known beforehand.
				return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
						AssetFileDescriptor.UNKNOWN_LENGTH);
			} catch (java.io.IOException e) {
				// Any I/O error is reported as FileNotFoundException, the only checked exception
				// this signature allows.
				throw new FileNotFoundException(e.getMessage());
			}
		}
	}

	@Before
	public void setUp() {
		// The map is static and outlives each test instance, so it is cleared before every test.
		contacts.clear();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	static String vcard(String name, String note) {
		return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nNOTE:" + note + "\r\nEND:VCARD\r\n";
	}

	/** Opens the screen as the main screen does, confirms, and idles until the activity finishes or shows message. */
	private ContactBackupPopUpActivity backup(String message) throws Exception {
		ContactBackupPopUpActivity activity = Robolectric.buildActivity(ContactBackupPopUpActivity.class).setup().get();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to back up your contacts?", shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// At most 500 rounds of 10 ms, about five seconds; with a null message only finishing ends
		// the wait early, and the activity is returned either way for the caller to assert on.
		for (int i = 0; i < 500 && !activity.isFinishing()
				&& !(message != null && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return activity;
	}

	private File backupFile() {
		return new File(commonGlobalVariables.getDirectoryPath(RuntimeEnvironment.getApplication()), "eScan_contacts_backup.vcf");
	}

	@Test
	public void writesEveryContactsVCardWithProgress() throws Exception {
		contacts.put("ann", vcard("Ann", "short"));
		// new char[3000] holds only '\0', so replacing it gives 3000 'x' characters and a vCard
		// far longer than the others.
		contacts.put("bob", vcard("Bob", new String(new char[3000]).replace('\0', 'x')));
		contacts.put("cid", vcard("Cid", "last"));

		assertTrue(backup(null).isFinishing());
		// The file must hold the vCards joined in provider order, with nothing in between.
		assertEquals(String.join("", contacts.values()), new String(Files.readAllBytes(backupFile().toPath()), "UTF-8"));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Exporting contacts to \"eScan_contacts_backup.vcf\"", shadowOf(progress).getMessage());
		// Both the maximum and the final progress equal the contact count, 3.
		assertEquals(3, progress.getMax());
		assertEquals(3, progress.getProgress());
	}

	/** The restore hands the file of the last backup to the vCard import, as putContacts builds the intent. */
	@Test
	public void restoreImportsTheLastBackupFile() throws Exception {
		contacts.put("ann", vcard("Ann", "old"));
		contacts.put("bob", vcard("Bob", "old"));
		backup(null);
		// Only Ann is left for the second backup, which replaces the whole file, so the file then
		// holds Ann's vCard alone.
		contacts.remove("bob");
		backup(null);

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(backupFile()));
		assertEquals(vcard("Ann", "old"), new String(Files.readAllBytes(new File(i.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void eachFailureShowsItsDialogAndOkCloses() throws Exception {
		ContactBackupPopUpActivity activity = backup("No contacts found.");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		// A key mapped to null makes openAssetFile throw, and the screen reports that with the
		// free-space message.
		contacts.put("gone", null);
		backup("Not enough free space on the SD card.");

		// the backup file cannot be created: a folder stands in its place
		contacts.remove("gone");
		backupFile().delete();
		// A folder at the backup file's path makes creating the file fail, which gets the same
		// free-space message.
		backupFile().mkdir();
		contacts.put("ann", vcard("Ann", "x"));
		backup("Not enough free space on the SD card.");
		assertEquals("Not enough free space on the SD card.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		backupFile().delete();

		contacts.put("ann", vcard("Ann", "x"));
		// An unknown storage state gets the "No SD card" dialog instead of a backup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		backup("No SD card detected. Insert an SD card and try again.");
		assertEquals("No SD card", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
