/*
 * Shows the blacklist stored in Database and lets the user add, change and delete its entries.
 * Adding and changing are both done in CallAndSMSPopUp, which is started for a result. Its result
 * code names a conflict or an error; this activity turns that into a dialog, then requeries the
 * shared list cursor so the list shows the change. Deletion happens here through confirmation
 * dialogs. The Database and blackListCursor are opened in onCreate and stay open until onDestroy,
 * so every handler in between can use them.
 */
package com.syviNia.smsncallFilter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.syviNia.common.CustomViewAdaptor;
import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.help.MainHelp;
import com.syviNia.mainTab.R;

public class blacklistMainPage extends Activity
{

	/**
	 * Bundle key under which onActivityResult stores the message that the entry-exists dialog
	 * shows.
	 */
	private final static String MSG_DIALOG = "message_dialog";
	/**
	 * Row id of the entry last chosen for change; it is passed on to the popup as row_id.
	 */
	private long rowId = 0;
	private static final String TAG = "blacklistMainPage";
	/**
	 * Dialog ids shared by showDialog, removeDialog and onCreateDialog.
	 */
	private static final int Dialog_add = 0;
	private static final int Dialog_entry_exists = 1;
	private static final int DIALOG_ERROR = 2;
	private Database database;
	/**
	 * Request code for every CallAndSMSPopUp launch; onActivityResult does not check it and acts
	 * on the result code only.
	 */
	private static final int RC_CALLnSMSPOPUP = 1001;
	private Cursor blackListCursor;

	/**
	 * Opens the dialog that asks which kind of blacklist entry to add.
	 */
	public void addButtonClick(View v)
	{
		showDialog(Dialog_add);
	}

	/**
	 * Removes the row but does not refresh the list; callers requery blackListCursor afterwards.
	 */
	public void deleteRow(long rowId)
	{
		WriteLogToFile.write_general_log("blacklistMainPage- delRow", this);
		database.deleteRow(rowId);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// build the exists dialog anew for each result, with its own message and extras
		removeDialog(Dialog_entry_exists);
		// Result codes from the popup reuse Database constants. A whitelist or blacklist duplicate
		// opens the entry-exists dialog with a list-specific message and the popup's own extras,
		// an error opens the error dialog, and anything else only refreshes.
		switch (resultCode)
		{
		case Database.IS_PRESENT_IN_WHITELIST:
			data.putExtra(blacklistMainPage.MSG_DIALOG,
					this.getString(R.string.similar_entry_already_exists_in_whitelist));
			showDialog(Dialog_entry_exists, data.getExtras());
			break;
		case Database.IS_PRESENT_IN_BLACKLIST:
			data.putExtra(blacklistMainPage.MSG_DIALOG,
					this.getString(R.string.similar_entry_already_exists_in_blacklist));
			showDialog(Dialog_entry_exists, data.getExtras());
			break;
		case Database.ERROR:
			showDialog(DIALOG_ERROR);
			break;
		default:
			break;
		}

		// The requery runs for every result, so a successful add or change shows up at once.
		blackListCursor.requery();

	}

	public boolean onContextItemSelected(MenuItem item)
	{

		// info.id is the list item id of the pressed row, used below as the Database row id.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId())
		{
		case R.id.change_context_menu:
			WriteLogToFile.write_general_log("blacklistMainPage- change", this);
			// need to update record
			rowId = info.id;
			// The stored record is read back so the popup opens already filled in; if the id
			// yields no row, nothing is launched.
			Cursor rowCursor = database.getRowFromId(rowId);

			if (rowCursor.moveToFirst())
			{
				final String number = rowCursor.getString(rowCursor.getColumnIndex("_number"));
				String msg = rowCursor.getString(rowCursor.getColumnIndex("forbidden_text"));
				// "$any$" in the text column is shown to the user as an empty text field.
				if (msg != null && msg.trim().equals("$any$"))
					msg = "";
				final String message = msg;
				final int dialog_type = rowCursor.getInt(rowCursor.getColumnIndex("filter_type"));
				final int dialog_list = rowCursor.getInt(rowCursor.getColumnIndex("list_type"));
				// The cursor is closed once the values are copied into locals, before the popup
				// starts.
				rowCursor.close();
				Intent myIntent = new Intent(blacklistMainPage.this, CallAndSMSPopUp.class);
				// The extras mirror the stored columns; change_item and row_id are set only on
				// this path, never when adding.
				myIntent.putExtra("change_item", true);
				myIntent.putExtra("dialog_type", dialog_type);
				myIntent.putExtra("number", number);
				myIntent.putExtra("text", message);

				myIntent.putExtra("dialog_list", dialog_list);
				myIntent.putExtra("row_id", rowId);
				startActivityForResult(myIntent, RC_CALLnSMSPOPUP);
			}

			return true;

		case R.id.delete_context_menu:
			// delete

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Deletion waits for confirmation: only the Yes handler touches the database, and it
			// then requeries so the row disappears.
			builder.setMessage(getString(R.string.are_you_sure_you_want_to_delete_)).setCancelable(false)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							deleteRow(info.id);
							blackListCursor.requery();
							Log.v(TAG, "yes selected:" + String.valueOf(id));
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							Log.v(TAG, "no selected:" + String.valueOf(id));
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			return true;

		case R.id.delete_all_context_menu:
			WriteLogToFile.write_general_log("blacklistMainPage- del all", this);
			// Same confirmation pattern, but Yes clears the whole blacklist through
			// deleteBlacklist.
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.are_you_sure_you_want_to_delete_all_entries_from_the_list).setCancelable(false)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							database.deleteBlacklist();
							blackListCursor.requery();
							Log.v(TAG, "yes selected:" + String.valueOf(id));
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							Log.v(TAG, "no selected:" + String.valueOf(id));
							dialog.cancel();
						}
					});
			alert = builder.create();
			alert.show();
			return true;

		default:
			return super.onContextItemSelected(item);

		}
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		WriteLogToFile.write_general_log("blacklistMainPage- create", this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blacklist_whitelist_mainpage);
		TextView pageHead = (TextView) findViewById(R.id.tvPageHead);
		pageHead.setText(R.string.black_List);
		ListView lv = (ListView) findViewById(R.id.blacklist_view);
		database = new Database(this);
		database.open();
		blackListCursor = database.getBlacklistCursor();
		CustomViewAdaptor adaptor = new CustomViewAdaptor(this, R.layout.blacklist_whitelist_row_item, blackListCursor,
				new String[] { "_number", "filter_type", "forbidden_text" }, new int[] {
						R.id.phoneNoBlacknWhiteList, R.id.type_image }, null);
		adaptor.notifyDataSetChanged();
		lv.setAdapter(adaptor);
		registerForContextMenu(lv);
		// A plain tap opens the same context menu as a long press, so change and delete are
		// reachable either way.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
			{
				v.showContextMenu();
			}
		});

	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		WriteLogToFile.write_general_log("blacklistMainPage- ctx menu", this);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.blacklist_whitelist_context_menu, menu);
		menu.setHeaderTitle(R.string.black_List);
	}

	/**
	 * showDialog calls this once per id and then caches the result, which is why onActivityResult
	 * removes Dialog_entry_exists first so that its message comes from the new bundle. The bundle
	 * is read only for Dialog_entry_exists.
	 */
	protected Dialog onCreateDialog(int id, final Bundle bundle)
	{
		WriteLogToFile.write_general_log("blacklistMainPage- dialog create", this);
		Dialog dialog = null;
		switch (id)
		{
		case Dialog_add:
			String[] items = getResources().getStringArray(R.array.callnsmsFilter_blacklist_addItems);
			AlertDialog.Builder builder = new AlertDialog.Builder(blacklistMainPage.this);
			builder.setTitle(getString(R.string.block_incoming) + " :");
			builder.setCancelable(true);
			builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
				// One intent per add dialog; because the dialog is cached, each choice overwrites
				// the same two extras on it. dialog_list is always 1 here, and the chosen row
				// index, 0 to 2, becomes dialog_type.
				Intent intent = new Intent(blacklistMainPage.this, CallAndSMSPopUp.class);

				public void onClick(DialogInterface dialog, int item)
				{
					// the chosen item is passed on as the filter type
					switch (item)
					{
					case 0:
						intent.putExtra("dialog_type", 0);
						intent.putExtra("dialog_list", 1);
						startActivityForResult(intent, RC_CALLnSMSPOPUP);
						break;
					case 1:
						intent.putExtra("dialog_type", 1);
						intent.putExtra("dialog_list", 1);
						startActivityForResult(intent, RC_CALLnSMSPOPUP);
						break;
					case 2:
						intent.putExtra("dialog_type", 2);
						intent.putExtra("dialog_list", 1);
						startActivityForResult(intent, RC_CALLnSMSPOPUP);
						break;
					}
				}
			});
			dialog = builder.create();
			break;

		case Dialog_entry_exists:
			WriteLogToFile.write_general_log("blacklistMainPage- dialg entry exsist", this);
			builder = new AlertDialog.Builder(blacklistMainPage.this);
			builder.setTitle(getString(R.string.note) + ": ");
			// The generic text is a fallback; onActivityResult always sets MSG_DIALOG, so the
			// list-specific text is normally shown.
			String msg = getString(R.string.an_entry_with_same_criteria_already_exists);
			if (bundle.containsKey(blacklistMainPage.MSG_DIALOG))
				msg = bundle.getString(blacklistMainPage.MSG_DIALOG);
			builder.setMessage(msg);
			builder.setCancelable(true);
			builder.setPositiveButton(getString(R.string.change), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent myIntent = new Intent(blacklistMainPage.this, CallAndSMSPopUp.class);
					// Change reopens the popup with the extras the popup returned plus MSG_DIALOG,
					// so the user edits the values just entered.
					myIntent.putExtras(bundle);
					startActivityForResult(myIntent, RC_CALLnSMSPOPUP);
				}
			});
			builder.setNeutralButton(getString(R.string.cancel), null);
			dialog = builder.create();
			break;
		case DIALOG_ERROR:
			WriteLogToFile.write_general_log("blacklistMainPage- dial error", this);
			builder = new AlertDialog.Builder(blacklistMainPage.this);
			builder.setTitle(getString(R.string.error) + " :");
			builder.setMessage(getString(R.string.database_error_occured_try_again));
			builder.setCancelable(true);
			builder.setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Closing the error dialog ends the whole activity, not just the dialog.
					finish();
				}
			});
			dialog = builder.create();
			break;

		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		WriteLogToFile.write_general_log("blacklistMainPage- option create", this);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_help, menu);

		return true;
	}

	protected void onDestroy()
	{
		WriteLogToFile.write_general_log("blacklistMainPage- destroy", this);
		super.onDestroy();
		// The database and cursor opened in onCreate are closed here, so no requery can follow
		// this.
		database.close();
		blackListCursor.close();
		setResult(RESULT_CANCELED);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		WriteLogToFile.write_general_log("blacklistMainPage- option select", this);
		switch (item.getItemId())
		{
		case R.id.icontext:
			Intent intent = new Intent(this, MainHelp.class);
			// MainHelp gets the raw resource id of the blacklist help text.
			intent.putExtra("raw_id", R.raw.black_list_help);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
