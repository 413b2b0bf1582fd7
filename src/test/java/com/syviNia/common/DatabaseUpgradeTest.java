/*
 * Builds a database file by hand that holds only the folder table and one row, and stamps it as
 * version 2. It then opens the file through Database, so the code starts from that old version. It
 * checks that blocking a website works and that the old folder row is still found.
 */
package com.syviNia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void anUpgradeFromVersion2AlsoCreatesTheBlockList() {
		// The file is created at the path the app uses for escan_database, so Database opens this
		// file and not a new one.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("escan_database").getPath(), null);
		old.execSQL("CREATE TABLE folder_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, folder_path TEXT, folder_name TEXT)");
		old.execSQL("INSERT INTO folder_table (folder_path, folder_name) VALUES ('/sdcard/', 'Download')");
		// Without this stamp the file would read as version 0, and opening it would not start from
		// the version-2 layout.
		old.setVersion(2);
		old.close();

		Database database = new Database(app);
		database.open();
		// The test expects 1 back for the first site added, which requires the block table to
		// exist after opening.
		assertEquals(1, database.addBlockWebsite("blocked.example"));
		// The row was stored as path '/sdcard/' and name 'Download'. Finding it under the joined
		// '/sdcard/Download' shows that the old row was kept.
		assertTrue(database.IsFolderPresentInFolderTable("/sdcard/Download"));
		database.close();
	}
}
