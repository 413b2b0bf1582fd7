/*
 * Asks the user to confirm a contact backup, then runs ProgressThread and turns its messages into
 * dialogs. The handler reads each message's bundle: a "status" key opens or closes dialogs,
 * "totalCount" and "count" drive the horizontal progress bar, and "message" sets its text. Status
 * "over" closes the progress dialog and finishes. "noContacts", "noSDCard" and "notEnoughMemory"
 * each lead to an alert whose OK button finishes. Dialogs go through showDialog, onCreateDialog
 * and onPrepareDialog, keyed by the DIALOG_ constants.
 */
package com.syviNia.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mainTab.R;

public class ContactBackupPopUpActivity extends Activity {
	private static final int DIALOG_PROGRESS = 2;
	private static final int DIALOG_CONTACT_EXPORT_CONFIRMATION = 3;
	private static final int DIALOG_NO_CONTACTS = 5;
	private static final int DIALOG_NO_SDCARD = 6;
	private static final int DIALOG_NOT_ENOUGH_MEMORY = 7;
	private ProgressDialog progressDialogForBackup;
    private ProgressThread progThread;
    /**
     * Created as a field on the main thread, so it uses the main looper and messages sent from
     * ProgressThread are handled on the UI thread.
     */
    final Handler handler = new Handler()
    {
	    @Override
	    public void handleMessage(Message msg)
	    {    	
	    	Bundle bundle = msg.getData();
			if (bundle != null)
	    	{
				// Status is handled first so that a "start" bundle shows and assigns the progress
				// dialog before its totalCount, message and count keys are applied to it.
				if (bundle.containsKey("status"))
				{
					if (bundle.getString("status").equals("noContacts"))
					{
						showDialog(DIALOG_NO_CONTACTS);
					}
					if (bundle.getString("status").equals("noSDCard"))
					{
						showDialog(DIALOG_NO_SDCARD);
					}
					if (bundle.getString("status").equals("start"))
					{
						showDialog(DIALOG_PROGRESS);
					}
					// Returns at once because the dialog field has just been cleared and the keys
					// below would use it.
					if (bundle.getString("status").equals("over"))
					{
						dismissDialog(DIALOG_PROGRESS);
						progressDialogForBackup = null;
				        progThread = null;
						finish(); 
						return;
					}
					// The thread sends this only after its "start" message, so the progress dialog
					// is already showing and is dismissed before the memory alert.
					if (bundle.getString("status").equals("notEnoughMemory"))
					{
						dismissDialog(DIALOG_PROGRESS);
						showDialog(DIALOG_NOT_ENOUGH_MEMORY);
					}
				}
				if (bundle.containsKey("totalCount"))
				{
					progressDialogForBackup.setMax(bundle.getInt("totalCount"));
					bundle.getInt("totalCount");
				}
				if (bundle.containsKey("message"))
				{
					progressDialogForBackup.setMessage(bundle.getString("message"));
				}
				// Per-contact messages carry only this key; e.g. count 3 moves the bar to 3 of
				// totalCount.
				if (bundle.containsKey("count"))
				{
					int count = bundle.getInt("count");
					progressDialogForBackup.setProgress( count );
				}	    		
	    	}

	    }
    };
    /**
     * File name passed to ProgressThread, which joins it to the directory from
     * commonGlobalVariables.getDirectoryPath.
     */
    private String vfile = "eScan_contacts_backup.vcf";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("ContactBackupPopUpActivity - create", ContactBackupPopUpActivity.this);
		super.onCreate(savedInstanceState);
		// Nothing starts until the user confirms: OK starts the export thread, Cancel finishes.
		showDialog(DIALOG_CONTACT_EXPORT_CONFIRMATION);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        switch (id)
        {
	        case DIALOG_PROGRESS:       
	            progressDialogForBackup = new ProgressDialog(this);
	            progressDialogForBackup.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            progressDialogForBackup.setTitle(R.string.backup_running);
	            progressDialogForBackup.setMessage("");
	            // Not cancelable, so Back does not close the dialog; the key listener asks the
	            // thread to stop, and the thread's final "over" message closes it.
	            progressDialogForBackup.setCancelable(false);
	            progressDialogForBackup.setOnKeyListener(new DialogInterface.OnKeyListener()// Handling click of back button
				{   			   	
					
						@Override
						public boolean onKey(DialogInterface d, int keyCode, KeyEvent arg2)
						{
							if (keyCode == KeyEvent.KEYCODE_BACK)
							{
								if ( progThread != null )
								{
					    			progThread.doStop();		
								}
							}					
								// Returning false lets the key event continue to the dialog's
								// default handling.
								return false;
						} 
				});
	            dialog = progressDialogForBackup;
	            break;
	        case DIALOG_CONTACT_EXPORT_CONFIRMATION:
				WriteLogToFile.write_general_log("ContactBackupPopUpActivity - export confirm", ContactBackupPopUpActivity.this);
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder
						.setMessage(getString(R.string.are_you_sure_you_want_to_backup_your_contacts_))
						.setTitle(getString(R.string.confirm_backup))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.dismiss();
										// Created only after confirmation, so the contact query in
										// ProgressThread's constructor runs here on the main
										// thread.
										progThread = new ProgressThread(
												handler, ContactBackupPopUpActivity.this,vfile);
										progThread.start();
									}
								})
						.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										finish();
									}
								});
				AlertDialog alert = alertBuilder.create();
				dialog = alert;
				break;
	        case DIALOG_NO_CONTACTS:
	        	WriteLogToFile.write_general_log("ContactBackupPopUpActivity - no contacts", ContactBackupPopUpActivity.this);
				AlertDialog.Builder noContactsBuilder = new AlertDialog.Builder(
						this);
				noContactsBuilder
						.setMessage(getString(R.string.no_contacts_found))
						.setTitle(getString(R.string.export_contacts) + " : ")
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										finish();
									}
								});

				AlertDialog noContactsAlert = noContactsBuilder.create();
				dialog = noContactsAlert;
				break;

	        case DIALOG_NO_SDCARD:
	        	WriteLogToFile.write_general_log("ContactBackupPopUpActivity - no sd card", ContactBackupPopUpActivity.this);
				AlertDialog.Builder noSDCardBuilder = new AlertDialog.Builder(
						this);
				noSDCardBuilder
						.setMessage(getString(R.string.no_sd_card_detected))
						.setTitle(getString(R.string.no_sd_card))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										finish();
									}
								});
				AlertDialog noSDCardAlert = noSDCardBuilder.create();
				dialog = noSDCardAlert;
				break;
	        case DIALOG_NOT_ENOUGH_MEMORY:
	        	WriteLogToFile.write_general_log("ContactBackupPopUpActivity - no memory", ContactBackupPopUpActivity.this);
				AlertDialog.Builder notEnoughMemoryBuilder = new AlertDialog.Builder(this);
				notEnoughMemoryBuilder.setMessage(getString(R.string.not_enough_free_space_on_sd_card))
						.setTitle(getString(R.string.export_contacts) + " : ")
							.setCancelable(false)
							.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
						           	public void onClick(DialogInterface dialog, int id) {
										finish();
					           			}
					           		});

				AlertDialog notEnoughMemoryAlert = notEnoughMemoryBuilder.create();
				dialog = notEnoughMemoryAlert;
				break;
        }
        
        return dialog;
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DIALOG_PROGRESS:
        	// showDialog reuses a dialog once created, so the field is pointed at the instance
        	// being shown each time.
        	progressDialogForBackup = (ProgressDialog) dialog;
        default:
        	break;
        }
    }    	
}
