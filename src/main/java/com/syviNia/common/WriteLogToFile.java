package com.syviNia.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Appends log lines to the general, scanning and update log files in the application's files
 * directory, and mirrors each line to logcat.
 */
public class WriteLogToFile {
	private static final String TAG = "WriteLogToFile";
	public static final String GENERAL_LOG = "general_log.txt";
	public static final String SCANNING_LOG = "scanning_log.txt";
	public static final String UPDATE_LOG = "update_log.txt";

	public static void write_general_log(String msg, Context ctx) {
		write(GENERAL_LOG, msg, ctx);
	}

	/** Marks a new section in the general log. */
	public static void write_general_log(Context ctx) {
		write(GENERAL_LOG, "----------", ctx);
	}

	public static void write_general_default_log(String msg, Context ctx, int level) {
		write(GENERAL_LOG, "[" + level + "] " + msg, ctx);
	}

	public static void write_scanning_log(String msg, Context ctx) {
		write(SCANNING_LOG, msg, ctx);
	}

	public static void write_update_log(String msg, Context ctx) {
		write(UPDATE_LOG, msg, ctx);
	}

	public static void write_update_log_details(String msg, Context ctx, int level) {
		write(UPDATE_LOG, "[" + level + "] " + msg, ctx);
	}

	/** Deletes a file, or a directory with everything in it. */
	public static void deletefile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deletefile(child);
		}
		file.delete();
	}

	private static synchronized void write(String logName, String msg, Context ctx) {
		Log.d(TAG, logName + ": " + msg);
		if (ctx == null || ctx.getFilesDir() == null)
			return;
		try {
			FileWriter writer = new FileWriter(new File(ctx.getFilesDir(), logName), true);
			writer.write(new Date() + " - " + msg + "\n");
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + logName + ": " + e.getMessage());
		}
	}
}
