/*
 * Shows a full-width, untitled popup about an incoming call or SMS, built from intent extras that
 * carry the number, the type and, for SMS, the message text. The number is looked up in the
 * contacts, and the display name, when found, is shown under it. Each list button opens a
 * Database, stores the number as a black- or white-list entry, closes the database and ends the
 * activity. Skip just ends it. When the type is neither "call" nor "sms", only Skip gets a
 * listener.
 */
package com.syviNia.smsncallFilter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TableRow;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mainTab.R;

/**
 * The popup activity; it is started with KEY_PHONE_NUM and KEY_TYPE and, for SMS, KEY_PHONE_MSG.
 */
public class BlockPopUp extends Activity {

	public static final String KEY_PHONE_NUM = "phone_number";
	public static final String KEY_PHONE_MSG = "phone_message";
	public static final String KEY_TYPE = "type";
	public static final String SMS = "sms";
	public static final String CALL = "call";

	private Dialog dialog;
	private static final int DIALOG_CALL = 0;
	private static final int DIALOG_SMS = 1;

	private String ph_num;
	private String ph_msg;

	private Context context;

	private TableRow trSMS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("BlockPopUp- create", this);
		super.onCreate(savedInstanceState);

		context = this;

		Bundle bundle = getIntent().getExtras();
		ph_num = bundle.getString(KEY_PHONE_NUM);

		// The message is optional; for calls ph_msg stays null and is never shown.
		if (bundle.containsKey(KEY_PHONE_MSG)) {
			ph_msg = bundle.getString(KEY_PHONE_MSG);
		}

		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.block_popup_dialog);
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		TextView tvTypeIncoming;
		TextView tvSMSText;
		TextView tvBlackList;
		TextView tvWhiteList;
		TextView tvSkip;
		TextView tvFromValue;

		tvSMSText = (TextView) findViewById(R.id.tv_block_popup_select_smsText);
		tvFromValue = (TextView) findViewById(R.id.tv_from_value);
		tvSkip = (TextView) findViewById(R.id.tv_block_popup_Skip);
		trSMS = (TableRow) findViewById(R.id.tr_sms);
		tvTypeIncoming = (TextView) findViewById(R.id.tvIncomingCall);
		
		tvSkip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BlockPopUp.this.finish();
			}
		});

		// PhoneLookup matches the raw number against contact phone numbers; encoding keeps
		// characters such as "+" or "#" from breaking the URI path.
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(ph_num));
		Cursor cur = getContentResolver().query(uri,
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
				null, null, null);

		String contact_Name = "";
		// Only the first matching contact's name is used; with no match or a null cursor the name
		// stays empty.
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			contact_Name = cur.getString(cur
					.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}
		// The cursor is closed on both paths, whether or not a row was found.
		if (cur != null)
			cur.close();

		String strPhNumWithContact = ph_num;
		// The name is appended only when it has non-blank text, so a number 5551234 saved as
		// "Home" shows as "5551234" with "(Home)" on the next line, and an unknown number shows
		// alone.
		if (contact_Name.trim().length() != 0)
			strPhNumWithContact += "\n (" + contact_Name + ")";

		tvBlackList = (TextView) findViewById(R.id.tv_block_popup_addToBlackList);
		tvWhiteList = (TextView) findViewById(R.id.tv_block_popup_addToWhiteList);

		// The type string picks the labels; the SMS branch also reveals the message row, which
		// stays hidden for calls.
		if (bundle.getString(KEY_TYPE).equals(CALL)) {

			tvTypeIncoming.setText(R.string.incoming_Call);
			tvFromValue.setText(strPhNumWithContact);

			tvBlackList.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WriteLogToFile.write_general_log("BlockPopUp- BLclick",
							BlockPopUp.this);
					Database database = new Database(context);
					database.open();
					// Both the call and the SMS branch store the number as a "both" entry,
					// covering calls and SMS together.
					database.insertTypeBoth(ph_num, Database.BLACKLIST);
					database.close();
					finish();
				}
			});

			tvWhiteList.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WriteLogToFile.write_general_log("BlockPopUp- WLclick",
							BlockPopUp.this);
					Database database = new Database(context);
					database.open();
					database.insertTypeBoth(ph_num, Database.WHITELIST);
					database.close();
					finish();
				}
			});

		} else if (bundle.getString(KEY_TYPE).equals(SMS)) {
			tvFromValue.setText(strPhNumWithContact);
			tvTypeIncoming.setText(R.string.incoming_SMS);
			trSMS.setVisibility(View.VISIBLE);
			tvSMSText.setText(ph_msg);

			tvBlackList.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WriteLogToFile.write_general_log("BlockPopUp- add to BL",
							BlockPopUp.this);
					Database database = new Database(context);
					database.open();
					database.insertTypeBoth(ph_num, Database.BLACKLIST);
					database.close();
					finish();
				}
			});

			tvWhiteList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WriteLogToFile.write_general_log("BlockPopUp- add to WL",
							BlockPopUp.this);
					Database database = new Database(context);
					database.open();
					database.insertTypeBoth(ph_num, Database.WHITELIST);
					database.close();
					finish();
				}
			});
		}
	}
}
