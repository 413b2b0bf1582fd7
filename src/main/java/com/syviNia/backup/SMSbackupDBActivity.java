/*
 * Backs up or restores SMS depending on the type extra, with the work done off the main thread. A
 * backup runs BackupSMSThread. A restore runs restore() on a plain Thread that reads
 * SMSBackupDataSource and inserts each row into the SMS provider. Both report to one handler on
 * the main thread: message 4 creates the progress dialog, 0 and 2 set its maximum and position,
 * and 1, 5 or 8 replace it with a result dialog whose OK closes the activity.
 */
package com.syviNia.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mainTab.R;

/**
 * Extra "type" "1" backs the SMS up into SMSBackupDataSource with BackupSMSThread; "2" writes the
 * backed up messages back to the SMS provider. Progress and outcome are shown in dialogs driven by
 * the Message codes of BackupSMSThread, which the restore sends too.
 */
public class SMSbackupDBActivity extends Activity {
	private ProgressDialog progressDialog;
	private BackupSMSThread backupThread;
	private String type;
	private int title;

	/**
	 * The handler is created on the main thread, so messages from the worker threads are handled
	 * where the dialogs may be touched.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// This message must arrive before any other, because every other case uses
			// progressDialog.
			case 4: // starting
				progressDialog = new ProgressDialog(SMSbackupDBActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle(title);
				progressDialog.setCancelable(false);
				// Only a backup gets a Cancel button; during a restore backupThread is null and
				// the restore cannot be stopped from the dialog.
				if (backupThread != null) {
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The activity closes right after asking the backup to cancel,
									// without waiting for the thread to end.
									backupThread.cancel(false);
									finish();
								}
							});
				}
				progressDialog.show();
				break;
			case 0: // total
				progressDialog.setMax(msg.arg1);
				break;
			case 2: // 0-based index of the message being copied
				// The index is 0-based, so 1 is added: with 12 messages, index 0 shows 1 and index
				// 11 shows 12, which equals the maximum.
				progressDialog.setProgress(msg.arg1 + 1);
				break;
			case 1: // done, arg1 messages copied
				// The type extra picks between the backed-up and restored texts, and the count is
				// formatted into the text, so arg1 9 gives a message with 9 in it.
				showResult(getString(type.equals("1") ? R.string.d_sms_backed_up : R.string.d_sms_restored, msg.arg1));
				break;
			case 5:
				showResult(getString(R.string.no_sms_found));
				break;
			case 8:
				showResult(getString(R.string.no_sd_card_detected));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("SMSbackupDBActivity - create", SMSbackupDBActivity.this);
		super.onCreate(savedInstanceState);
		type = getIntent().getStringExtra("type");
		// The type extra is required: a null value throws here, and any value other than "1" runs
		// a restore.
		if (type.equals("1")) {
			title = R.string.sms_backup;
			backupThread = new BackupSMSThread(SMSbackupDBActivity.this, handler);
			backupThread.execute();
		} else {
			title = R.string.sms_restore;
			// Message 4 is posted before the worker starts, and the handler processes messages in
			// order, so the dialog exists before the worker's total arrives.
			handler.sendEmptyMessage(4);
			// Inserting into the SMS provider is done off the main thread, and all progress
			// reaches the UI through the handler.
			new Thread() {
				@Override
				public void run() {
					restore();
				}
			}.start();
		}
	}

	/**
	 * Writes every message of the backup store into the SMS provider and reports how many were
	 * written.
	 */
	private void restore() {
		WriteLogToFile.write_general_log("SMSbackupDBActivity - restore", SMSbackupDBActivity.this);
		SMSBackupDataSource dataSource = new SMSBackupDataSource(SMSbackupDBActivity.this);
		dataSource.open();
		Cursor cursor = dataSource.getBackup();
		// The number of backed up rows becomes the progress maximum; an empty backup gives 0, and
		// the loop ends at once with a count of 0.
		handler.obtainMessage(0, cursor.getCount(), 0).sendToTarget();
		int count = 0;
		while (cursor.moveToNext()) {
			handler.obtainMessage(2, cursor.getPosition(), 0).sendToTarget();
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			// insert returns null when the provider rejects a row; that row is not counted, so 10
			// rows with one rejection report 9.
			if (getContentResolver().insert(Uri.parse("content://sms"), values) != null)
				count++;
		}
		cursor.close();
		dataSource.close();
		handler.obtainMessage(1, count, 0).sendToTarget();
	}

	private void showResult(String message) {
		// This relies on message 4 having created progressDialog.
		progressDialog.dismiss();
		new AlertDialog.Builder(SMSbackupDBActivity.this).setTitle(title).setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).show();
	}
}
