package com.syviNia.login;

import android.content.Context;
import android.preference.PreferenceManager;

import com.syviNia.common.commonGlobalVariables;

import java.io.File;

/**
 * Initialisation work of the app. getUpdateDate() refreshes the stored update_date (the time the
 * antivirus database was last written, from its versions.id) that the main screen and the
 * notification read.
 */
public class InitializingThread extends Thread {
	private Context context;

	public InitializingThread(Context context) {
		this.context = context;
	}

	public long getUpdateDate() {
		File versions = new File(commonGlobalVariables.getNewDatabasePath(context), "versions.id");
		long updateDate = versions.lastModified();
		if (updateDate != 0)
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("update_date", updateDate).commit();
		return updateDate;
	}
}
