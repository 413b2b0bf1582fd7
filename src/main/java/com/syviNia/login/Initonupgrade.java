package com.syviNia.login;

import android.content.Context;
import android.preference.PreferenceManager;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;

import java.io.File;

/**
 * Runs on the first start after an install or upgrade: points "databasePath" at the virus database
 * folder and makes the application's ".eScanWeb" folder, whose presence marks the work as done.
 */
public class Initonupgrade extends Thread {
	private Context context;

	public Initonupgrade(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		String databasePath = commonGlobalVariables.getNewDatabasePath(context);
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(commonGlobalVariables.DATABASE_PATH, databasePath).commit();
		new File(commonGlobalVariables.getDirectoryPath(context), ".eScanWeb").mkdirs();
		WriteLogToFile.write_general_log("Initonupgrade - database path " + databasePath, context);
	}
}
