package com.syviNia.backup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.syviNia.common.WriteLogToFile;

public class BackupSMSThread extends AsyncTask<Void, Message, Void> {
	Context context;
	private String[] columns;
	private int max_count;
	private Cursor cursor;
	public SMSBackupDataSource dataSource;
	private Handler handler;
	private boolean isCancled;
	private Boolean isSDPresent;
	private static final String TAG = "BackupSMSThread";

	public BackupSMSThread(Context c, Handler h) {
		context = c;
		handler = h;

	}

	@Override
	protected Void doInBackground(Void... params) {
		WriteLogToFile.write_general_log("BackupSMSThread - doInBackground", context);
		// isSDPresent is set in onPreExecute, which runs before this method.
		if (!isSDPresent) {
			Message my_msg = Message.obtain(null, 8);
			publishProgress(my_msg);
		} else {

			isCancled = false;
			Uri uri = Uri.parse("content://sms");
			cursor = context.getContentResolver().query(uri, null,
					" type<>3 ", null, null);

			if (cursor.getCount() == 0) {
				Message my_msg = Message.obtain(null, 5);
				publishProgress(my_msg);
			} else {
				dataSource = new SMSBackupDataSource(context);
				dataSource.open();
				// Existing backup rows are cleared through delete_row before any insert.
				dataSource.delete_row();

				columns = new String[] { "thread_id", "address", "person",
						"date", "read", "type", "body" };
				max_count = cursor.getCount();

				Message my_msg = Message.obtain(null, 0);
				my_msg.arg1 = max_count;
				publishProgress(my_msg);

				int cursor_position = 0;
				if (cursor.getCount() > 0) {

					while (cursor.moveToNext()) {

						// Cancellation is checked once per row; breaking out still sends what 1
						// with the rows copied so far and closes the data source, e.g. cancelling
						// after 3 of 10 rows reports arg1 = 3.
						if (!isCancelled()) {
							my_msg = Message.obtain(null, 2);
							my_msg.arg1 = cursor_position;
							publishProgress(my_msg);

							String thread_Id = cursor.getString(cursor
									.getColumnIndex(columns[0]));
							String address = cursor.getString(cursor
									.getColumnIndex(columns[1]));
							String person = cursor.getString(cursor
									.getColumnIndex(columns[2]));
							String date = cursor.getString(cursor
									.getColumnIndex(columns[3]));

							String read = cursor.getString(cursor
									.getColumnIndex(columns[4]));
							String type = cursor.getString(cursor
									.getColumnIndex(columns[5]));
							String body = cursor.getString(cursor
									.getColumnIndex(columns[6]));
							dataSource.Insert_Backup(thread_Id, address,
									person, date, read, type, body);

							cursor_position++;
						}

						else{
							break;
						}

					}
				}

				my_msg = Message.obtain(null, 1);
				my_msg.arg1 = cursor_position;
				publishProgress(my_msg);

				dataSource.close();
			}

			cursor.close();
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		WriteLogToFile.write_general_log("BackupSMSThread - onCancelled", context);
		isCancled = true;
	}

	@Override
	protected void onPostExecute(Void result) {
		WriteLogToFile.write_general_log("BackupSMSThread - onPostExecute", context);
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Message my_msg = Message.obtain(null, 4);

		publishProgress(my_msg);

		isSDPresent = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	@Override
	protected void onProgressUpdate(Message... values) {
		super.onProgressUpdate(values);
		// Only the first Message is forwarded; every publishProgress call in this class passes
		// exactly one.
		Message msg = values[0];
		handler.sendMessage(msg);
	}

}
