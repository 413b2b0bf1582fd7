/*
 * Runs an add-or-edit form for a filter entry: a number and an optional text, for SMS, call or
 * both, on the black or white list. Intent extras choose the entry type, the list, any prefilled
 * values and whether an existing row is edited. The picker button fills the number from the
 * contacts, from LogPicker or from SMSPicker. Their answers come back through onActivityResult,
 * which cleans the number. Save stays disabled until either field has text. saveClick then writes
 * through Database and hands the result code and the values back to the caller before finishing.
 */
package com.syviNia.smsncallFilter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.mainTab.R;

public class CallAndSMSPopUp extends Activity {

	private final static String TAG = "CallAndSMSPopUp";

	/**
	 * Request codes that tell onActivityResult which picker answered.
	 */
	private static final int RC_CONTACT_PICKER = 1001;
	private static final int RC_LOG_PICKER = 1002;
	private static final int RC_SMS_PICKER = 1003;
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int BOTH_DIALOG_PICKER = 1;
	private static final int CALL_PICKER_DIALOG = 0;

	public static final String KEY_ROW_ID = "row_id";
	public static final String KEY_IS_CHANGE_ITEM = "change_item";
	public static final String KEY_TYPE_DIALOG = "dialog_type";
	public static final String KEY_TYPE_LIST = "dialog_list";
	public static final String KEY_NUMBER = "number";
	public static final String KEY_TEXT = "text";

	EditText etAddNum;
	EditText etAssignText;
	Dialog dialog;
	TextView tvCallnSMSTitle;
	Bundle bundle;

	/**
	 * Both default to 0 when the extras omit them.
	 */
	private int dialogType, listType;
	private Database database;

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Only successful picks change the field; a cancelled picker leaves the current number
		// untouched. The field is cleared first, so a contact row without a usable number leaves
		// it empty.
		if (resultCode == RESULT_OK) {
			etAddNum.setText("");
			Uri contactData;
			String number;
			switch (reqCode) {
			case RC_CONTACT_PICKER:
				contactData = data.getData();
				Cursor cur = managedQuery(contactData, null, null, null, null);
				// The contact picker returns a URI to one phone data row, so the first row holds
				// the chosen number.
				if (cur.getCount() > 0) {
					if (cur.moveToFirst()) {
						number = cur.getString(
								cur.getColumnIndexOrThrow(Phone.NUMBER))
								.trim();
						// Every run of characters other than "+", letters and digits is removed,
						// so "+1 (555) 123-4567" becomes "+15551234567".
						number = number.replaceAll("[^+a-zA-Z0-9]+", "");
						etAddNum.setText(number);
					}
				}
				break;
			case RC_LOG_PICKER:
				// LogPicker and SMSPicker return the number as the KEY_NUMBER extra and get the
				// same cleaning.
				number = data.getStringExtra(KEY_NUMBER);
				etAddNum.setText(number.replaceAll("[^+a-zA-Z0-9]+", ""));
				break;
			case RC_SMS_PICKER:
				number = data.getStringExtra(KEY_NUMBER);
				etAddNum.setText(number.replaceAll("[^+a-zA-Z0-9]+", ""));
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("CallAndSMSPopUp- create", this);
		super.onCreate(savedInstanceState);
		String number = "", text = "";

		bundle = getIntent().getExtras();
		if (bundle != null) {
			// The layout and all listeners are set up only when KEY_TYPE_DIALOG is present.
			if (bundle.containsKey(KEY_TYPE_DIALOG)) {
				dialogType = bundle.getInt(KEY_TYPE_DIALOG);

				// The title feature has to be requested before setContentView, so this order is
				// required.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.comon_pupup);
				getWindow().setLayout(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);

				LinearLayout llCenter = (LinearLayout) findViewById(R.id.middelCommonLayout);
				LinearLayout llforbiddenText = null;

				LayoutInflater layoutInflaterCenter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				// The type-specific form is inflated into the middle of the shared popup layout.
				// The lookups below find its views only after this call.
				layoutInflaterCenter.inflate(R.layout.smsncall_custom_dialog,
						llCenter);

				Button btnCancle = (Button) findViewById(R.id.btnCancelCommon);
				btnCancle.setOnClickListener(cancleClickListener);

				Button btnClose = (Button) findViewById(R.id.btnCloseCommon);
				btnClose.setVisibility(View.GONE);

				Button btnSave = (Button) findViewById(R.id.btnOkCommon);
				btnSave.setOnClickListener(saveClickListener);

				tvCallnSMSTitle = (TextView) findViewById(R.id.commonTitleId);

				TextView tvPhoneNum = (TextView) findViewById(R.id.blocked_phoneno_txt);
				TextView tvForbiddenText;

				if (bundle.containsKey(KEY_NUMBER)) {
					number = bundle.getString(KEY_NUMBER);
					// A stored number equal to "$any$", ignoring surrounding spaces, appears as an
					// empty field.
					if (number.trim().equals("$any$")) {
						number = "";
					}
				}

				if (bundle.containsKey(KEY_TEXT)) {
					text = bundle.getString(KEY_TEXT);
				}

				if (bundle.containsKey(KEY_TYPE_LIST)) {
					// Without KEY_TYPE_LIST, listType stays 0, which is the white list.
					listType = bundle.getInt(KEY_TYPE_LIST);
				}

				etAddNum = (EditText) findViewById(R.id.blocked_phoneno_edt);
				// These values are set before the text watchers are attached, so a prefilled entry
				// still starts with Save disabled until a field is edited.
				etAddNum.setText(number);
				etAssignText = (EditText) findViewById(R.id.assign_txt_edt);
				etAssignText.setText(text);
				ImageButton btnPicker = (ImageButton) findViewById(R.id.btnPicker);

				// dialog type: 0 = SMS, 1 = call, 2 = both; list: 1 = black, 0 = white
				switch (dialogType) {

				case Database.SMS:
					// Only the SMS form shows the text row, but the text field is read and passed
					// to the database for every type.
					tvForbiddenText = (TextView) findViewById(R.id.forbidden_txt);
					llforbiddenText = (LinearLayout) findViewById(R.id.forbidden_text_layout);
					llforbiddenText.setVisibility(View.VISIBLE);
					if (listType == Database.BLACKLIST) {
						tvCallnSMSTitle
								.setText(R.string.block_incoming_sms_title_tag);
						tvPhoneNum.setText(R.string.blocked_phoneno_tag);
						tvForbiddenText.setText(getString(
								R.string.forbidden_text_tag_block) + " : ");
					} else {
						tvCallnSMSTitle
								.setText(R.string.allow_incoming_sms_title_tag);
						tvPhoneNum.setText(getString(R.string.allowed_phoneno_tag) +" : ");
						tvForbiddenText.setText(getString(
								R.string.forbidden_text_tag_allow) + " : ");
					}
					etAssignText.setText(text);
					// For SMS the picker goes straight to SMSPicker; the call and both types first
					// show a choice dialog.
					btnPicker.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent = new Intent(CallAndSMSPopUp.this,
									SMSPicker.class);
							startActivityForResult(intent, RC_SMS_PICKER);
							WriteLogToFile.write_general_log(
									"CallAndSMSPopUp- picker create",
									CallAndSMSPopUp.this);
						}
					});
					break;
				case Database.CALL:
					if (listType == Database.BLACKLIST) {
						tvCallnSMSTitle
								.setText(R.string.block_incoming_call_title_tag);
						tvPhoneNum.setText(getString(R.string.blocked_phoneno_tag)
								+ " : ");
					} else {
						tvCallnSMSTitle
								.setText(R.string.allow_incoming_call_title_tag);
						tvPhoneNum.setText(getString(R.string.allowed_phoneno_tag)
								+ " : ");
					}
					btnPicker.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// showDialog builds this dialog through onCreateDialog the first time
							// and reuses it on later clicks.
							showDialog(CALL_PICKER_DIALOG);
						}
					});
					break;
				case Database.BOTH:
					if (listType == Database.BLACKLIST) {
						tvCallnSMSTitle
								.setText(R.string.block_incoming_callnsms_title_tag);
						tvPhoneNum.setText(R.string.blocked_phoneno_tag);
					} else {
						tvCallnSMSTitle
								.setText(R.string.allow_incoming_callnsms_title_tag);
						tvPhoneNum.setText(getString(R.string.allowed_phoneno_tag)
								+ " : ");
					}
					btnPicker.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showDialog(BOTH_DIALOG_PICKER);
						}
					});
					break;
				}
				// This is the same button that already got saveClickListener; only its label and
				// enabled state change here.
				final Button positiveButton = (Button) findViewById(R.id.btnOkCommon);
				positiveButton.setText(R.string.save);
				positiveButton.setEnabled(false);
				etAddNum.setOnKeyListener(new View.OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						boolean isEnter = false;
						String value = ((EditText) v).getText().toString()
								.trim();
						// Enter on key-down with a non-blank number triggers Save. Returning true
						// consumes that key so it is not handled again.
						if ((keyCode == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN
								&& (!value.equals(""))) {
							positiveButton.performClick();
							isEnter = true;
						}
						return isEnter;
					}
				});

				etAddNum.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						WriteLogToFile.write_general_log(
								"CallAndSMSPopUp- addtxt", CallAndSMSPopUp.this);
						// Save is enabled when either field has non-blank text, so an entry may
						// have a text but no number.
						if (s.toString().trim().equals("")
								&& etAssignText.getText().toString().trim()
										.equals("")) {
							positiveButton.setEnabled(false);
						} else {
							positiveButton.setEnabled(true);
						}
					}

				});
				etAssignText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (s.toString().trim().equals("")
								&& etAddNum.getText().toString().trim()
										.equals("")) {
							positiveButton.setEnabled(false);
						} else {
							positiveButton.setEnabled(true);
						}
					}

				});
			}
		}
	}

	/**
	 * No setResult is called here, so the caller receives the default cancelled result.
	 */
	public View.OnClickListener cancleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			WriteLogToFile.write_general_log("CallAndSMSPopUp- cancelClick",
					CallAndSMSPopUp.this);
			finish();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		WriteLogToFile.write_general_log("CallAndSMSPopUp- dialog create",
				this);
		String dialogTitle;
		switch (id) {
		case CALL_PICKER_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialogTitle = getString(R.string.select_from) + " :";
			builder.setTitle(dialogTitle);

			String[] NumberSelectionItem = getResources().getStringArray(
					R.array.listOptionsArray);

			builder.setItems(NumberSelectionItem,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:
								pickContactFromContacts();
								break;
							case 1:
								Intent intent = new Intent(
										CallAndSMSPopUp.this,
										LogPicker.class);
								startActivityForResult(intent, RC_LOG_PICKER);
								break;
							default:
								break;
							}
						}
					});
			dialog = builder.create();
			break;
		case BOTH_DIALOG_PICKER:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			dialogTitle = getString(R.string.select_from) + " :";
			builder1.setTitle(dialogTitle);

			String[] NumberSelectionItem1 = getResources().getStringArray(
					R.array.bothListOptionsArray);

			builder1.setItems(NumberSelectionItem1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:
								pickContactFromContacts();
								break;
							case 1:
								Intent intent = new Intent(
										CallAndSMSPopUp.this,
										LogPicker.class);
								startActivityForResult(intent, RC_LOG_PICKER);
								break;

							case 2:
								Intent intentSMS = new Intent(
										CallAndSMSPopUp.this,
										SMSPicker.class);
								startActivityForResult(intentSMS, RC_SMS_PICKER);
								break;
							default:
								break;
							}
						}
					});
			dialog = builder1.create();
			break;
		default:
			// Any other id yields no dialog.
			dialog = null;
		}
		return dialog;
	}

	public void pickContactFromContacts() {
		WriteLogToFile.write_general_log("CallAndSMSPopUp- pickContact",
				this);
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		// The phone-item MIME type limits the picker to phone entries, which is why
		// onActivityResult reads Phone.NUMBER from the result.
		intent.setType(Phone.CONTENT_TYPE);
		startActivityForResult(intent, RC_CONTACT_PICKER);
	}

	public void saveClick(View view) {
		WriteLogToFile.write_general_log("CallAndSMSPopUp- saveClick",
				this);
		String phoneno = etAddNum.getText().toString();

		// strip leading zeros
		phoneno = phoneno.trim();
		// All leading zeros are dropped after trimming, so "0501234567" is stored as "501234567"
		// and "000" becomes an empty number.
		while (phoneno.length() > 0 && phoneno.charAt(0) == '0') {
			phoneno = phoneno.substring(1);
		}

		String text_message = etAssignText.getText().toString().trim();
		int resultCode = Database.ERROR;

		database = new Database(this);
		database.open();

		// Edit mode overwrites the row with all four columns. If the row id is missing, nothing is
		// written and the result code stays Database.ERROR.
		if (bundle.containsKey(KEY_IS_CHANGE_ITEM)) {
			if (bundle.containsKey(KEY_ROW_ID)) {
				ContentValues updateRow = new ContentValues();
				updateRow.put("filter_type", dialogType);
				updateRow.put("_number", phoneno);
				updateRow.put("forbidden_text", text_message);
				updateRow.put("list_type", listType);
				resultCode = database.changeRow(bundle.getLong(KEY_ROW_ID),
						updateRow);
			}
		} else {
			// In add mode only the SMS type stores the text; call and both entries keep just the
			// number.
			if (listType == Database.BLACKLIST) {
				switch (dialogType) {
				case Database.SMS:
					resultCode = database.insertTypeSMS(phoneno,
							Database.BLACKLIST, text_message);
					break;
				case Database.CALL:
					resultCode = database.insertTypeCAll(phoneno,
							Database.BLACKLIST);
					break;
				case Database.BOTH:
					resultCode = database.insertTypeBoth(phoneno,
							Database.BLACKLIST);
					break;
				}
			} else if (listType == Database.WHITELIST) {
				switch (dialogType) {
				case Database.SMS:
					resultCode = database.insertTypeSMS(phoneno,
							Database.WHITELIST, text_message);
					break;
				case Database.CALL:
					resultCode = database.insertTypeCAll(phoneno,
							Database.WHITELIST);
					break;
				case Database.BOTH:
					resultCode = database.insertTypeBoth(phoneno,
							Database.WHITELIST);
					break;
				}
			}
		}
		WriteLogToFile.write_general_log("CallAndSMSPopUp- DbClose",
				this);
		database.close();

		Intent intent = new Intent();
		// The saved number and text replace the values that came in, so the caller reads back what
		// was actually written.
		bundle.putString(KEY_NUMBER, phoneno);
		bundle.putString(KEY_TEXT, text_message);
		intent.putExtras(bundle);
		
		// The result code is the value returned by the Database call. It stays 3 when no write
		// happened, for example when listType is neither 0 nor 1. The returned extras are the
		// incoming ones plus the saved number and text.
		setResult(resultCode, intent);
		finish();
	}

	public View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// finish() only schedules the activity to close, so the log line below still runs.
			saveClick(view);
			WriteLogToFile.write_general_log("CallAndSMSPopUp- SaveClick",
					CallAndSMSPopUp.this);
		}
	};
}
