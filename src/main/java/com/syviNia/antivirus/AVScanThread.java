/*
 * Worker thread that first builds the whole list of files, then scans them one by one with the
 * BDAVSDK engine under a shared lock and posts each result to the handler. init must be called
 * before start to supply the engine and the lock. Pause, resume and abort go through this thread's
 * own monitor, and waitWhilePaused between files decides whether the loop goes on.
 */
package com.syviNia.antivirus;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.lantavia.antimalware.BDAVException;
import com.lantavia.antimalware.BDAVSDK;
import com.syviNia.common.commonGlobalVariables;

import java.io.File;
import java.util.ArrayList;

/**
 * Scans the files its scan type names and reports to ScanService's handler, each message a Bundle
 * in obj: status "start", status "initializing" while it lists the files, then for each file
 * message (the path), count and percentage, with infected (the threat name) for a listed file, and
 * at last status "end" with count, finished and scanType. A folder scan walks scanPath, a memory
 * scan the installed applications' files, a full or scheduled scan these and the storages.
 * After an infection the thread waits until ScanService resumes it.
 */
public class AVScanThread extends Thread {
	private Handler handler;
	private PackageManager pm;
	private int scanType;
	private String scanPath;
	private BDAVSDK engine;
	/**
	 * Held around each scanFile call; it is used only when init has set the engine.
	 */
	private Object lock;
	private boolean paused = false;
	private boolean aborted = false;

	public AVScanThread(Handler handler, PackageManager pm, Context context, int scanType, String scanPath) {
		this.handler = handler;
		this.pm = pm;
		this.scanType = scanType;
		this.scanPath = scanPath;
	}

	public void init(String databasePath, String tempPath, Object lock) throws BDAVException {
		this.lock = lock;
		BDAVSDK sdk = new BDAVSDK();
		sdk.init(databasePath, tempPath);
		// engine is assigned only after sdk.init succeeds, so a failed init leaves it null and run
		// ends at once.
		engine = sdk;
	}

	@Override
	public void run() {
		send(status("start"));
		send(status("initializing"));
		ArrayList<String> files = new ArrayList<String>();
		if (scanType == AV_service.FOLDER_SCAN) {
			// A folder scan lists only scanPath; every other type starts with the package files of
			// the installed applications.
			list(new File(scanPath), files);
		} else {
			for (ApplicationInfo info : pm.getInstalledApplications(0)) {
				if (info.publicSourceDir != null)
					files.add(info.publicSourceDir);
			}
			if (scanType != AV_service.MEMORY_SCAN) {
				list(Environment.getExternalStorageDirectory(), files);
				String sdCard = commonGlobalVariables.externalPath();
				// An empty result means there is no second storage, so that listing is skipped.
				if (sdCard.length() > 0)
					list(new File("/storage/" + sdCard), files);
			}
		}

		int count = 0;
		// without an engine (its init failed) the scan ends at once, unfinished
		boolean finished = engine != null;
		while (finished && count < files.size()) {
			String path = files.get(count);
			String threat = null;
			synchronized (lock) {
				try {
					// A scan error is dropped and the file is treated as clean.
					threat = engine.scanFile(path);
				} catch (BDAVException e) {
				}
			}
			count++;
			Bundle progress = new Bundle();
			progress.putString("message", path);
			progress.putInt("count", count);
			// Integer percentage: file 3 of 8 gives 300 / 8 = 37.
			progress.putInt("percentage", count * 100 / files.size());
			if (threat != null) {
				progress.putString("infected", threat);
				// Pausing before sending means the thread already reads as paused when the handler
				// sees the infection.
				Pause();
			}
			send(progress);
			// paused by the user or by this infection: go on only when resumed
			finished = waitWhilePaused();
		}
		if (engine != null)
			engine.destroy();

		Bundle end = status("end");
		end.putInt("count", count);
		end.putBoolean("finished", finished);
		end.putInt("scanType", scanType);
		send(end);
	}

	private static void list(File file, ArrayList<String> files) {
		// listFiles gives null for a plain file and also for an unreadable folder; only plain
		// files are added.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				list(child, files);
		} else if (file.isFile()) {
			files.add(file.getPath());
		}
	}

	private static Bundle status(String status) {
		Bundle bundle = new Bundle();
		bundle.putString("status", status);
		return bundle;
	}

	private void send(Bundle bundle) {
		Message msg = new Message();
		msg.obj = bundle;
		handler.sendMessage(msg);
	}

	private synchronized boolean waitWhilePaused() {
		// An interrupt ends the scan as unfinished; an abort wakes the wait and also returns
		// false.
		while (paused && !aborted) {
			try {
				wait();
			} catch (InterruptedException e) {
				return false;
			}
		}
		return !aborted;
	}

	public synchronized boolean isThreadRunning() {
		// True whenever not paused, even after an abort.
		return !paused;
	}

	public synchronized void Pause() {
		paused = true;
	}

	public synchronized void Resume() {
		paused = false;
		notifyAll();
	}

	public synchronized void abortScan() {
		aborted = true;
		notifyAll();
	}
}
