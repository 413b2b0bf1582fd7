package com.syviNia.antivirus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.syviNia.updater.DebuggingLogInterface;
import com.syviNia.updater.UpdateException;
import com.syviNia.updater.Updater;
import com.syviNia.updater.UpdaterProgressInterface;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.R;

/**
 * The updater thread class used for updating the antivirus database.
 */
public class UpdaterThread extends Thread implements UpdaterProgressInterface,
                                                    DebuggingLogInterface {
	private Handler handler           = null;									/* Handler for communication with the parent thread used to show the progressbar. */
	private String tempPath           = null;									/* The temp path of the updater */
	private String updatePath 		  = null; 									/* The path used by the updater to download the antivirus database and other important files. */
	private Updater updater           = null;									/* Updater object used for downloading the antivirus database. */
	private String updateURL          = null;									/* The URL used by the updater. */

	private Context context ;
	/**
	 * The constructor for the update thread.
	 * 
	 * @param uihandler Handler for communication with the UI. This is used for sending the progress and status messages to the progress bar.
	 * @param updatePath Path to which to download the antivirus database and other important files.
	 * @param updateURL The URL used by the updater.
	 * @param tempPath The temp path of the updater.
	 * @param context_param Context used for logging, strings and preferences.
	 */
	public UpdaterThread(Handler uihandler, String updatePath, String updateURL, String tempPath,Context context_param) {
		this.handler           = uihandler;									/* Save the handler. */
		this.updatePath        = updatePath;								/* Save the path to which to download the update files. */
		this.updateURL         = updateURL;									/* Save the update URL. */
		this.tempPath = tempPath ;
		this.context = context_param ;
	}

	/* Interface method implementation. */
	public void addLog(String logstring) {
		WriteLogToFile.write_update_log(logstring,context);
	}

	/* Interface method implementation. Get the percentage of the file that was downloaded. */
	public void downloadingFile(String fileName, int bytesDownloaded, int bytesTotal) {
		WriteLogToFile.write_update_log("UpdaterThread - downloadingFile"+fileName,context);

		// Widening to long before multiplying keeps large files from overflowing int, since
		// 30,000,000 * 100 already exceeds the int maximum. Integer division truncates: 1,536 of
		// 4,096 bytes gives 37, not 37.5.
		int percentage = (int)(((long)bytesDownloaded * 100l) / (long)bytesTotal);
		// Progress messages carry no "status" key, which tells them apart from the status and
		// error messages sent below.
		Message myMessage = new Message();
		Bundle resBundle  = new Bundle(); 
		resBundle.putString("message", fileName);
		resBundle.putInt("percentage", percentage);
		// Byte counts are sent as whole KiB and truncated, so 1,536 bytes is reported as 1 and
		// anything under 1,024 bytes as 0.
		resBundle.putInt("bytesDownloaded", bytesDownloaded / 1024);
		resBundle.putInt("totalBytes", bytesTotal / 1024);
		myMessage.obj = resBundle;
		handler.sendMessage(myMessage);
	}

	/************************************************************************/

	/**
	 * Get the error string from the error code.
	 * 
	 * @param err The error code.
	 * @return The error string as a corresponding result of the error code.
	 */
	private String getErrorString(int err) {
		WriteLogToFile.write_general_log("UpdaterThread - get error code",context);

		// Only codes -1 to -9 have their own text; any other value, including positive ones, gets
		// the unknown-error text.
		switch (err) {
		case UpdateException.InvalidURL:
			return context.getString(R.string.update_terminated_due_to_invalid_url_please_try_again_);
		case UpdateException.InvalidAuthenticationCreds:
			return context.getString(R.string.update_terminated_due_to_invalid_credentials_format_please_try_again_);
		case UpdateException.MissingParameters:
			return context.getString(R.string.update_terminated_due_to_missing_parameters_please_try_again_);
		case UpdateException.InvalidTempPath:
			return context.getString(R.string.update_terminated_due_to_invalid_file_path_please_try_again_);
		case UpdateException.InvalidChecksum:
			return context.getString(R.string.update_terminated_due_to_invalid_file_checksum_kindly_check_the_network_connectivity_and_try_again_);
		case UpdateException.Stopped:
			return context.getString(R.string.update_terminated_by_user_);
		case UpdateException.InvalidDatabasePath:
			return context.getString(R.string.update_terminated_due_to_invalid_database_path_please_try_again_);
		case UpdateException.HTTPIOerror:
			return context.getString(R.string.update_terminated_due_to_http_i_o_server_connectivity_error_please_try_again_);
		case UpdateException.PlatformError:
			return context.getString(R.string.update_terminated_due_to_necessary_modules_missing_please_try_again_);
		default:
			return context.getString(R.string.update_terminated_due_to_unknown_error_please_try_again_);
		}
	}

	public void run() {
		/* Guard the updater, which stopUpdate may access from another thread. */
		synchronized (this) {
			/* Create a new updater. */
			updater = new Updater();		
			updater.setDebugListener(this);
			updater.setProgressListener(this);
		}

		try {

			updater.setPath(updatePath);		/* Set the path to which to download the files. */

			updater.setURL(updateURL, null);

			updater.setTempPath(tempPath);	

			updater.setServerSupportsVersioning(true);

			/* Execute the update process. */
			boolean res = updater.execute();
			/* Store the database path returned by getNewDatabasePath. */
			SharedPreferences newPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = newPrefs.edit();
			// The path is stored whether execute returned true or false, but never when it throws,
			// because the exception skips this write.
			editor.putString("databasePath", commonGlobalVariables.getNewDatabasePath(context));
			// commit writes synchronously, so the new path is saved before the status message
			// below is sent.
			editor.commit();
			/* Check if we have new database or the current one is up to date. */
			if (res) {
				sendStatusMessage(context.getString(R.string.the_update_has_been_finished_));
			} else {
				sendStatusMessage(context.getString(R.string.the_database_is_already_up_to_date_));
			}

		} catch (UpdateException ex) {
			ex.printStackTrace();
			// The UI gets both the localized text and the raw code, so it can react to a specific
			// code such as -6.
			sendErrorMessage(getErrorString(ex.getCode()), ex.getCode());		
		}

		/* Guard the updater, which stopUpdate may access from another thread. */
		synchronized (this) {

			// Clearing the updater under the lock makes any later stopUpdate call do nothing.
			updater = null;
		}
	}

	/**
	 * Send the error message to the UI.
	 * 
	 * @param message Error message.
	 * @param code Error code.
	 */
	private void sendErrorMessage(String message, int code) {
		Message myMessage = new Message();
		Bundle resBundle  = new Bundle(); 
		// "error" marks a failed update; the success and up-to-date messages use "update" instead.
		resBundle.putString("status", "error");
		if (message != null) resBundle.putString("message", message);
		resBundle.putInt("code", code);
		myMessage.obj = resBundle;
		handler.sendMessage(myMessage);		
	}

	/**
	 * Send a status message to the UI. 
	 * 
	 * @param message Status message.
	 */
	private void sendStatusMessage(String message) {
		WriteLogToFile.write_general_log("UpdaterThread - send status msg",context);

		Message myMessage = new Message();
		Bundle resBundle  = new Bundle(); 
		resBundle.putString("status", "update");
		if (message != null) resBundle.putString("message", message);
		myMessage.obj = resBundle;
		handler.sendMessage(myMessage);
	}

	/**
	 * Set the handler.
	 * 
	 * @param handler Handler to set.
	 */
	public void setHandler(Handler handler) {
		// Messages sent after this call go to the new handler.
		this.handler = handler;
	}

	/**
	 * Stop the updater thread.
	 */
	public void stopUpdate() {
		WriteLogToFile.write_general_log("UpdaterThread - stop update",context);
		/* Guard the updater, which run sets and clears on the updater thread. */
		synchronized (this) {			
			// The updater is null both before run creates it and after run finishes, so stopping
			// at those times has no effect.
			if (updater != null) updater.stop();
		}	
	}
}
