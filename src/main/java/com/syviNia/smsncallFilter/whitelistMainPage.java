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

/**
 * whitelistMainPage.java <br />
 * <br />
 * The WhiteList tab displays the numbers in the whitelist database and provides
 * the possibility to add, delete or change rules as well as showing a help
 * text.<br />
 */
public class whitelistMainPage extends Activity  {

	private static final String TAG = "whitelistMainPage";
	private Database database;
	private Cursor whiteListCursor;
	/**
	 * Row id of the entry last opened for change, taken from the context menu item.
	 */
	private long rowId=0;

	private final static int Dialog_add = 0;

	private final static int Dialog_entry_exists = 1;
	private static final String MSG_DIALOG = "message_dialog";
	/**
	 * Every start of CallAndSMSPopUp uses this request code. onActivityResult switches on the
	 * result code only.
	 */
	private final static int RC_CALLnSMSPOPUP = 1001;
	
	private final static int DIALOG_ERROR = 2;


	public void addButtonClick(View sender)
	{
		showDialog(Dialog_add);
	}


	public void deleteRow(long singlerowId)
	{
		database.deleteRow(singlerowId);
	}
	/**
	 * The result code returned from the CallAndSMSPopUp activity is 1 = entry exists in whitelist, 2 = entry exists in blacklist and 3 = error.
	 * For an existing entry a popup tells the user that the same entry exists and asks him if he wants to change it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		WriteLogToFile.write_general_log("WhitelistMainPage- on act res", this);
		// For result codes 1 and 2 the message goes into the returned intent, and all of its
		// extras become the dialog arguments. This lets the Change button restart the popup with
		// the same data. Code 0 and unknown codes show nothing. The exists dialog is built anew
		// for each result, with that result's message and extras.
		removeDialog(Dialog_entry_exists);
		switch (resultCode) {
		case Database.INSERTED_SUCCESSFULLY:		
			break;
			
		case Database.IS_PRESENT_IN_WHITELIST:
			data.putExtra(MSG_DIALOG, getString(R.string.similar_entry_already_exists_in_whitelist));
			showDialog(Dialog_entry_exists,data.getExtras());
			break;

		case Database.IS_PRESENT_IN_BLACKLIST:
			data.putExtra(MSG_DIALOG, getString(R.string.similar_entry_already_exists_in_blacklist));
			showDialog(Dialog_entry_exists,data.getExtras());
			break;

		case Database.ERROR:
			showDialog(DIALOG_ERROR);
			break;

		default:
			break;
		}

		// Requeries after every result so entries added or changed in the popup appear in the
		// list.
		whiteListCursor.requery();

	}

	/**
	 * A context menu option to change the selected entry, or to delete it or all entries after the user confirms
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		WriteLogToFile.write_general_log("WhitelistMainPage- contextSelect", this);
		boolean result=true;
		final Intent iPopUp;
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.change_context_menu:
			WriteLogToFile.write_general_log("WhitelistMainPage- change", this);
			// The list adapter's item id is used directly as the database row id.
			rowId = info.id;
			Cursor cur=database.getRowFromId(rowId);
			if (cur.moveToFirst()) {
				final String number = cur.getString(cur.getColumnIndex("_number"));
				String message = cur.getString(cur.getColumnIndex("forbidden_text"));
				// The stored "$any$" text is sent as an empty string, so the popup shows no text
				// for it.
				if(message!=null && message.trim().equals("$any$")){
					message="";
				}

				// filter_type and list_type go to the popup as dialog_type and dialog_list, the
				// same extras the add dialog sets.
				final int dialogType=cur.getInt(cur.getColumnIndex("filter_type"));
				final int listType = cur.getInt(cur.getColumnIndex("list_type"));
				cur.close();
				iPopUp= new Intent(this, CallAndSMSPopUp.class);
				iPopUp.putExtra("change_item", true);
				iPopUp.putExtra("dialog_type",dialogType);
				iPopUp.putExtra("number", number);
				iPopUp.putExtra("text", message);
				iPopUp.putExtra("dialog_list",listType);
				iPopUp.putExtra("row_id", rowId);		
				startActivityForResult(iPopUp,RC_CALLnSMSPOPUP);
			}

			break;

		case R.id.delete_context_menu:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(getString(R.string.are_you_sure_you_want_to_delete_))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// info is captured as final, so the row deleted is the one pressed, even
					// though the confirmation answer comes later.
					deleteRow(info.id);

					whiteListCursor.requery();

					Log.v(TAG,"yes selected:"+String.valueOf(id));

				}
			})

			.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.v(TAG,"no selected:"+String.valueOf(id));
					dialog.cancel();
				}
			});

			AlertDialog alert11 = builder1.create();
			alert11.show();
			break;

		case R.id.delete_all_context_menu:
			WriteLogToFile.write_general_log("WhitelistMainPage- del all", this);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(R.string.are_you_sure_you_want_to_delete_all_entries_from_the_list)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Removes every whitelist entry, not only the pressed one. The requery then
					// empties the list view.
					database.deleteWhitelist();
					whiteListCursor.requery();
					Log.v(TAG,"yes selected:"+String.valueOf(id));

				}
			})


			.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Log.v(TAG,"no selected:"+String.valueOf(id));
					dialog.cancel();
				}
			});

			AlertDialog alert1 = builder.create();
			alert1.show();

			break;

		default:
			result=super.onContextItemSelected(item);

		}

		return result;

	}

	/**
	 * This function displays the list of numbers in white list
	 * creates a new database for database access
	 * opens the database which has the whitelist numbers
	 * gets the Cursor which Represents the returned rows in whitelist
	 * using the Cursor and custom View Adaptor to get and display all the required information
	 * registering ListView for to make it respond to context menu
	 * setting item click listener for the listview so that when it is clicked a context menu is displayed
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("WhitelistMainPage- create", this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blacklist_whitelist_mainpage);

		TextView tv_PageHeader = (TextView)findViewById(R.id.tvPageHead);
		tv_PageHeader.setText(R.string.white_List);
		ListView whitelist = (ListView)findViewById(R.id.blacklist_view);

		database = new Database(this);
		database.open();

		whiteListCursor=database.getWhitelistCursor();

		// Map Cursor columns to View's
		CustomViewAdaptor adapter= new CustomViewAdaptor(this,R.layout.blacklist_whitelist_row_item,whiteListCursor,new String[] { "_number", "filter_type", "forbidden_text" }, new int[] { R.id.phoneNoBlacknWhiteList,R.id.type_image },null);
		
		adapter.notifyDataSetChanged();

		// Set the adapter for the list view
		whitelist.setAdapter(adapter);

		// Register the ListView for Context menu
		registerForContextMenu(whitelist);

		// A plain tap opens the same context menu as a long press.
		whitelist.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				view.showContextMenu();

			}
		});

	}

	/**
	 * this is used to make a context menu for the list view
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		WriteLogToFile.write_general_log("WhitelistMainPage- on createcontext", this);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.blacklist_whitelist_context_menu, menu);
		menu.setHeaderTitle(getString(R.string.white_List));

	}

	/**
	 * Creates the dialog with the three options for adding an entry to the whitelist;
	 * each option starts the CallAndSMSPopUp activity for result with the chosen type.
	 * If the same type of entry is found a dialog asks whether to change the existing entry.
	 */
	@Override
	protected Dialog onCreateDialog(int id, final Bundle args) {

		WriteLogToFile.write_general_log("WwhitelistMainPage- on create dia", this);
		Dialog dialog = null;
		AlertDialog.Builder builder=null;


		switch (id){

		case Dialog_add:

			WriteLogToFile.write_general_log("WhitelistMainPage- dia add", whitelistMainPage.this);
			final String[] addItems=getResources().getStringArray(R.array.callnsmsFilter_blacklist_addItems);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.allow_incoming) +" :");
			builder.setCancelable(true);
			builder.setNeutralButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});

			builder.setItems(addItems, new DialogInterface.OnClickListener() {

				// One Intent is built per dialog and reused for each pick. Every pick overwrites
				// both extras, so nothing from an earlier pick carries over. dialog_type is the
				// picked position in addItems, and this page always sends dialog_list 0.
				Intent intent= new Intent(whitelistMainPage.this,CallAndSMSPopUp.class);

				public void onClick(DialogInterface dialog, int item) {

					switch(item){
					case 0:
						intent.putExtra("dialog_type",0);
						intent.putExtra("dialog_list",0);
						startActivityForResult(intent,RC_CALLnSMSPOPUP);
						break;

					case 1:
						intent.putExtra("dialog_type",1);
						intent.putExtra("dialog_list",0);
						startActivityForResult(intent,RC_CALLnSMSPOPUP);
						break;	

					case 2:
						intent.putExtra("dialog_type",2);
						intent.putExtra("dialog_list",0);
						startActivityForResult(intent,RC_CALLnSMSPOPUP);
						break;
					default:
						break;

					}
				}
			});
			dialog=builder.create();
			break;

		case Dialog_entry_exists:// lets the user change the existing entry
			builder= new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.note)+ ": ");
			String dialogMessage=getString(R.string.an_entry_with_same_criteria_already_exists);
			// args are the extras returned from the popup. Without MSG_DIALOG the generic
			// same-criteria message is shown.
			if(args.containsKey(MSG_DIALOG)){
				dialogMessage=args.getString(MSG_DIALOG);
			}
			builder.setMessage(dialogMessage);
			builder.setCancelable(true);
			builder.setPositiveButton(getString(R.string.change), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {					
					Intent intentCallnSms=new Intent(whitelistMainPage.this,CallAndSMSPopUp.class);				
					// Passes all returned extras, including MSG_DIALOG, back to the popup.
					intentCallnSms.putExtras(args);				
					startActivityForResult(intentCallnSms, RC_CALLnSMSPOPUP);							
				}
			});

			builder.setNeutralButton(getString(R.string.cancel), null);

			dialog= builder.create();
			break;

		case DIALOG_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.error) + " :");
			builder.setMessage(getString(R.string.database_error_occured_try_again));
			builder.setNeutralButton(getString(R.string.close), null);
			dialog = builder.create();
			break;

	}
	return dialog;


	}

	/**
	 * Inflates the help menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		WriteLogToFile.write_general_log("WhitelistMainPage- optionmenu", this);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_help, menu);
		return true;

	}

	@Override
	protected void onDestroy() {
		WriteLogToFile.write_general_log("WhitelistMainPage- destroy", this);
		super.onDestroy();
		// The cursor and database stay open for the whole activity: they are opened in onCreate
		// and closed only here.
		whiteListCursor.close();
		database.close();
		setResult(RESULT_CANCELED);		
	}

	/**
	 * On click of Menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
		WriteLogToFile.write_general_log("WhitelistMainPage- option menu sel", this);
		switch (item.getItemId()) {
		case R.id.icontext:				
			Intent i = new Intent(this, MainHelp.class);
			i.putExtra("raw_id", R.raw.white_list_help);
			startActivity(i);
			break;
		default:
			result= super.onOptionsItemSelected(item);
		}
		return result;
	}
}
