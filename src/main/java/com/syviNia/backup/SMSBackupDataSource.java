/*
 * Wraps a one-table SQLite database that holds SMS backups. The helper creates the table on first
 * open. open provides the writable handle that delete_row, Insert_Backup and getBackup all use, so
 * it must be called before them, and close releases the handle. A backup clears the table and then
 * inserts one row per message; a restore reads them back in insertion order.
 */
package com.syviNia.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SQLite store of the SMS backup: one row per backed up message, with the SMS provider's
 * column names. Call open() before use and close() when done.
 */
public class SMSBackupDataSource {
	private static final String DATABASE_NAME = "sms_backup_database";
	private static final String BACKUP_TABLE = "sms_backup_table";
	/**
	 * The columns written back to the SMS provider on restore. The provider gives a message its
	 * thread again from the address, so thread_id is stored but not restored.
	 */
	private static final String[] RESTORE_COLUMNS = { "address", "person", "date", "read", "type", "body" };
	private SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;

	public SMSBackupDataSource(Context context) {
		// The schema is version 1 and onUpgrade does nothing, so raising the version would leave
		// the table unchanged.
		dbHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Every column except _id is text, so dates and flags are stored and read back as
				// strings.
				db.execSQL("create table " + BACKUP_TABLE + " (_id integer primary key autoincrement, "
						+ "thread_id text, address text, person text, date text, read text, type text, body text);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Deletes every row, so that a new backup replaces the previous one.
	 */
	public void delete_row() {
		// A null where clause removes all rows. AUTOINCREMENT keeps new ids above the old ones, so
		// ordering by _id still gives insertion order.
		database.delete(BACKUP_TABLE, null, null);
	}

	public long Insert_Backup(String thread_id, String address, String person, String date, String read,
			String type, String body) {
		ContentValues values = new ContentValues();
		values.put("thread_id", thread_id);
		values.put("address", address);
		values.put("person", person);
		values.put("date", date);
		values.put("read", read);
		values.put("type", type);
		values.put("body", body);
		// Returns the new row's id, or -1 if the insert failed.
		return database.insert(BACKUP_TABLE, null, values);
	}

	/**
	 * The backed up messages in backup order, with the columns a restore writes back.
	 */
	public Cursor getBackup() {
		// Sorting on _id returns the rows in the order they were inserted.
		return database.query(BACKUP_TABLE, RESTORE_COLUMNS, null, null, null, null, "_id");
	}
}
