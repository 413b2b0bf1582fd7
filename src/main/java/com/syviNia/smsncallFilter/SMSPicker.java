package com.syviNia.smsncallFilter;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syviNia.mainTab.R;

import java.util.Date;

public class SMSPicker extends ListActivity {
	TextView tvNoLog, tvHead, tvSubHead;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picker_list_layout);
		TextView tvPickHead = (TextView) findViewById(R.id.tvPickerHead);
		tvPickHead.setText(R.string.sms_picker);
		tvNoLog = (TextView) findViewById(R.id.tvNoLog);
		tvHead = (TextView) findViewById(R.id.tvHead);
		tvSubHead = (TextView) findViewById(R.id.tvSubHead);
		tvHead.setText(R.string.adding_number_from_list_of_messages);
		tvSubHead.setText(R.string.select_an_SMS_from_subscriber_to_add);
		final Intent intent = new Intent();
		ListView lv = (ListView) findViewById(android.R.id.list);
		Uri uri = Uri.parse("content://sms/");
		Cursor c = getContentResolver().query(uri,
				new String[] { "_id", "body", "address", "date" }, null, null,
				null);
		// startManagingCursor ties the cursor to this activity's lifecycle, so it is deactivated
		// and closed along with the activity.
		startManagingCursor(c);

		// An empty table shows the no-log text instead of a list, and no click listener is set.
		if (c.getCount() == 0)
			tvNoLog.setVisibility(View.VISIBLE);
		else {
			tvNoLog.setVisibility(View.GONE);

			// Columns map in order, so body goes to textNumber, address to textDate and date to
			// textName; the click handler relies on textDate holding the address.
			String[] fromColumns = { "body", "address", "date" };
			int[] toViews = { R.id.textNumber, R.id.textDate, R.id.textName };
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
					R.layout.call_log_row_view, c, fromColumns, toViews);
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
				public boolean setViewValue(View aView, Cursor aCursor,
						int aColumnIndex) {
					// We are only going to process the value if we are trying
					// to bind the
					// entry
					// date
					int dateIndex = aCursor.getColumnIndex("date");
					// Only the date column is formatted here, and returning false for the others
					// lets the adapter bind them as plain text. formatSameDayTime shows only the
					// time for a message from today and the date otherwise.
					if (dateIndex == aColumnIndex) {
						// Set the calendar day as the time of the cursor
						long time = aCursor.getLong(dateIndex);
						// Build the string to display
						CharSequence str = DateUtils.formatSameDayTime(time,
								new Date().getTime(),
								java.text.DateFormat.MEDIUM,
								java.text.DateFormat.MEDIUM);
						TextView tv = (TextView) aView
								.findViewById(R.id.textName);
						tv.setText(str);
						return true;
					}
					return false;
				}
			});
			setListAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View v,
						int position, long id) {
					// The intent was created once in onCreate, so each tap overwrites the same
					// extra before finishing.
					intent.putExtra("number",
							((TextView) v.findViewById(R.id.textDate))
									.getText());
					SMSPicker.this.setResult(RESULT_OK, intent);
					SMSPicker.this.finish();
				}
			});
		}
	}
}
