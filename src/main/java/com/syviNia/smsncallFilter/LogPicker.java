/*
 * Shows the call log, newest first, and returns the tapped call's number to the caller as extra
 * "number" with RESULT_OK before closing. One cursor feeds the adapter and is also moved by the
 * click listener, so list positions must match cursor rows. An empty log shows only the no-log
 * text and sets no adapter or click handler, so nothing can be picked.
 */
package com.syviNia.smsncallFilter;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syviNia.mainTab.R;

import java.util.Date;

/**
 * Picks a number from the call log and returns it as extra "number", as SMSPicker does for SMS.
 */
public class LogPicker extends ListActivity {
	TextView tvNoLog, tvHead, tvSubHead;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picker_list_layout);
		TextView tvPickHead = (TextView) findViewById(R.id.tvPickerHead);
		tvPickHead.setText(R.string.call_log_picker);
		tvNoLog = (TextView) findViewById(R.id.tvNoLog);
		tvHead = (TextView) findViewById(R.id.tvHead);
		tvSubHead = (TextView) findViewById(R.id.tvSubHead);
		tvHead.setText(R.string.adding_number_from_call_log);
		tvSubHead.setText(R.string.select_a_call_from_subscriber_to_add);
		ListView lv = (ListView) findViewById(android.R.id.list);
		// _ID is queried because a cursor adapter needs an _id column; the other three columns
		// fill each row.
		final Cursor c = getContentResolver().query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME },
				null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		// The activity takes over the cursor's lifecycle, so it is not closed here.
		startManagingCursor(c);

		if (c.getCount() == 0)
			tvNoLog.setVisibility(View.VISIBLE);
		else {
			tvNoLog.setVisibility(View.GONE);
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.call_log_row_view, c,
					new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME },
					new int[] { R.id.textNumber, R.id.textDate, R.id.textName });
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				public boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
					// Only DATE is formatted, as the time alone for a call from today and as the
					// date otherwise; returning false for the other columns leaves them to the
					// default text binding.
					if (aColumnIndex == aCursor.getColumnIndex(CallLog.Calls.DATE)) {
						((TextView) aView).setText(DateUtils.formatSameDayTime(aCursor.getLong(aColumnIndex),
								new Date().getTime(), java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM));
						return true;
					}
					return false;
				}
			});
			setListAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
					c.moveToPosition(position);
					Intent intent = new Intent();
					intent.putExtra("number", c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)));
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
	}
}
