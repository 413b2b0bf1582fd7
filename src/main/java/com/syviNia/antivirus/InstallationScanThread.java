/*
 * Scans one APK on a background thread and reports the result to a handler. init must run before
 * start: it creates and initialises the engine and stores the lock shared with other scans. run
 * then scans under that lock, destroys the engine and posts a Bundle holding path and, when a
 * threat was found, infected.
 */
package com.syviNia.antivirus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lantavia.antimalware.BDAVException;
import com.lantavia.antimalware.BDAVSDK;

/**
 * Scans the APK of a newly installed package and sends ScanService's installation handler one
 * message, a Bundle in obj with path and, for a listed file, infected (the threat name).
 */
public class InstallationScanThread extends Thread {
	private Handler handler;
	private String apkPath;
	private BDAVSDK engine;
	private Object lock;

	public InstallationScanThread(Handler handler, PackageManager pm, Context context, String apkPath) {
		this.handler = handler;
		this.apkPath = apkPath;
	}

	/**
	 * If engine.init throws, the thread should not be started, because run needs both lock and
	 * engine to be set.
	 */
	public void init(String databasePath, String tempPath, Object lock) throws BDAVException {
		this.lock = lock;
		engine = new BDAVSDK();
		engine.init(databasePath, tempPath);
	}

	@Override
	public void run() {
		Bundle result = new Bundle();
		result.putString("path", apkPath);
		// Every scan that synchronizes on the same lock object runs one at a time, and the engine
		// is destroyed before the lock is released.
		synchronized (lock) {
			try {
				String threat = engine.scanFile(apkPath);
				if (threat != null)
					result.putString("infected", threat);
			} catch (BDAVException e) {
			}
			engine.destroy();
		}
		Message msg = new Message();
		msg.obj = result;
		handler.sendMessage(msg);
	}
}
