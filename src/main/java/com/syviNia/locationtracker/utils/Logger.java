package com.syviNia.locationtracker.utils;

import android.util.Log;

/**
 * Debug logger of the location tracker: one shared instance that writes each line to logcat.
 */
public class Logger {
	private static Logger mInstance;

	public static synchronized Logger getInstance() {
		if (mInstance == null)
			mInstance = new Logger();
		return mInstance;
	}

	public void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
