/*
 * Binds the filter log cursor from Database to a list. The database and the cursor stay open for
 * the activity's life and are both closed in onDestroy. A view binder turns the stored time into a
 * same-day time or a date, and the filter type into a call or SMS label; the number column binds
 * as plain text. Clearing deletes the rows, re-queries the same cursor so the adapter refreshes,
 * and shows the empty-log text.
 */
package com.syviNia.smsncallFilter;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mainTab.R;

import java.util.Date;

/**
 * Filter log: the blocked calls and messages with their time, newest first. Clear empties it.
 */
public class FilterLog extends Activity {

	private Database database;
	/**
	 * Held open while the activity lives, because the adapter reads its rows from it.
	 */
	private Cursor logCursor;
	private TextView tvNoLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("FilterLog- create", this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_log);
		tvNoLog = (TextView) findViewById(R.id.tvNoLog);
		ListView lv = (ListView) findViewById(R.id.filter_log_view);
		database = new Database(this);
		database.open();
		logCursor = database.getFilterlogCursor();
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.call_log_row_view, logCursor,
				new String[] { "_number", "time", "filter_type" },
				new int[] { R.id.textNumber, R.id.textDate, R.id.textName });
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
				if (aColumnIndex == aCursor.getColumnIndex("time")) {
					((TextView) aView).setText(DateUtils.formatSameDayTime(aCursor.getLong(aColumnIndex),
							new Date().getTime(), java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM));
					return true;
				}
				if (aColumnIndex == aCursor.getColumnIndex("filter_type")) {
					((TextView) aView).setText(aCursor.getInt(aColumnIndex) == Database.CALL ? R.string.log_type_call : R.string.log_type_sms);
					return true;
				}
				// Returning false lets the adapter bind the remaining columns as plain text.
				return false;
			}
		});
		lv.setAdapter(adapter);
		showNoLog();
	}

	public void clearLogClick(View v) {
		WriteLogToFile.write_general_log("FilterLog- clear", this);
		database.deleteFilterLog();
		// requery refreshes the existing cursor in place, so the adapter needs no new cursor.
		logCursor.requery();
		showNoLog();
	}

	private void showNoLog() {
		tvNoLog.setVisibility(logCursor.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logCursor.close();
		database.close();
	}
}
