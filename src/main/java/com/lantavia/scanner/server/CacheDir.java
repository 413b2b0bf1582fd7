package com.lantavia.scanner.server;

import android.content.Context;

import com.bd.android.connect.BDUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Manage all communication related to cache directory
 *
 */
@SuppressWarnings("WeakerAccess")
class CacheDir {
	private static final String TAG = "CacheDir";
	private static final String mScanDirectory = "scan";

	/**
	 * Each flag says whether the next write opens the JSON array with '[' or continues it with
	 * ','.
	 */
	private boolean mFirstRunRequest1 = true;
	private boolean mFirstRunRequest2 = true;
	
	private static File mCacheDir = null;
	private static File mFileScanDirectory = null;
	private File mFileRequest1 = null;
	private File mFileRequest2 = null;
	private BufferedWriter mBufferRequest1 = null;
	private BufferedWriter mBufferRequest2 = null;
	
	static final int FIRST_REQUEST = 1;
	static final int SECOND_REQUEST = 2;

	/**
	 * @return the mFileRequest1
	 */
	public File getFileRequest1() {
		return mFileRequest1;
	}

	/**
	 * @return the mFileRequest2
	 */
	public File getFileRequest2() {
		return mFileRequest2;
	}
	
	/*
	 * Initialize scan cache directory
	 */
	static synchronized void initScanning (Context ctx) {
		if (mCacheDir == null) {
			mCacheDir = ctx.getCacheDir();
		}
		initScanDirectory();
		deleteAllScanFiles();
	}
	
	/*
	 * Init directory - no exception
	 */
	private static void initScanDirectory() {
		String scanDirectory = null;
		
		try {
			scanDirectory = mCacheDir.getCanonicalPath();
		} catch (IOException e) {
			scanDirectory = mCacheDir.getAbsolutePath();
		}
		
		// java.io.File folds the doubled separator, so this is the "scan" folder inside the cache
		// directory.
		mFileScanDirectory = new File (scanDirectory + "//" + mScanDirectory);
		
		//create scan directory if not exists
		mFileScanDirectory.mkdirs();
	}
	
	private boolean createScanFiles() {
		
		try {
			// init scan directory if it doesn't exist
			initScanDirectory();

			// delete all scan files
			deleteScanFiles();
			
			// create result files
			mFileRequest1 = File.createTempFile("scan", null, mFileScanDirectory);
			mFileRequest2 = File.createTempFile("scan", null, mFileScanDirectory);
			
			// create buffer writers for writing cache data in cache files
			FileWriter fw1 = new FileWriter(mFileRequest1, true);
			FileWriter fw2 = new FileWriter(mFileRequest2, true);
			mBufferRequest1 = new BufferedWriter(fw1);
			mBufferRequest2 = new BufferedWriter(fw2);
			
			// Reset so the first write to the new files starts a new array.
			mFirstRunRequest1 = true;
			mFirstRunRequest2 = true;
			
			return true;
		} catch (IOException e) {
			return false;
		}
		
	}
	
	private static synchronized void deleteAllScanFiles() {
		
		// cache name is unique per app
		if (mCacheDir == null) {
			return;
		}
		
		File[] list = mFileScanDirectory.listFiles();
		if (list == null) return;
		
		for (File file : list) {
			if (file == null) continue;
			
			file.delete();
		}
		
	}
	
	private void setNullValues () {
		// The writers are closed first, so their files are not left open.
		try {
			if (mBufferRequest1 != null) mBufferRequest1.close();
		} catch (IOException e) {
		}
		try {
			if (mBufferRequest2 != null) mBufferRequest2.close();
		} catch (IOException e) {
		}
		mBufferRequest1 = null;
		mBufferRequest2 = null;
		mFileRequest1 = null;
		mFileRequest2 = null;
	}
	
	/*
	 * Write scan result to scan cache
	 */
	synchronized boolean writeScanToCache (int scanRequestId, JSONObject json) {
		
		// create scan cache files
		if (!(mBufferRequest1 != null && mBufferRequest2 != null)) {
			// If either writer is missing, both files are recreated, and createScanFiles first
			// deletes the previous pair.
			if (!createScanFiles()) return false;
		}
		
		// check if files are not deleted
		if ((!mFileRequest1.exists() || !mFileRequest2.exists())) {
			// write null values
			setNullValues();
			return false;
		}
		
		// write json object followed by , (if not the first and also '[' if first) to cache scan file
		String strJson = json.toString();
		// Example: writing a then b gives "[a" then ",b", and closeScanCacheFile appends "]" for
		// "[a,b]". Ids other than FIRST_REQUEST and SECOND_REQUEST are ignored yet return true.
		switch (scanRequestId) {
		case FIRST_REQUEST:
			try {
				if (!mFirstRunRequest1) {
					mBufferRequest1.write("," + strJson);
				}
				else {
					mBufferRequest1.write("[" + strJson);
					mFirstRunRequest1 = false;
				}
			} catch (IOException e) {
				return false;
			}
			break;
		case SECOND_REQUEST:
			try {
				if (!mFirstRunRequest2) {
					mBufferRequest2.write("," + strJson);
				}
				else {
					mBufferRequest2.write("[" + strJson);
					mFirstRunRequest2 = false;
				}
			} catch (IOException e) {
				return false;
			}
			break;
		default:
			return true;
		}

		return true;		
	}
	
	/*
	 * Add ']' at end of JSONArray and close cache file
	 */
	synchronized boolean closeScanCacheFile (int scanRequestId) {
		// nothing to close if scan cache files were not created
		if (!(mBufferRequest1 != null && mBufferRequest2 != null)) {
			return false;
		}
		
		// check if files are not deleted
		if ((!mFileRequest1.exists() || !mFileRequest2.exists())) {
			// write null values
			setNullValues();
			return false;
		}
		
		switch (scanRequestId) {
		case FIRST_REQUEST:
			try {
				mBufferRequest1.write("]");
				// The field keeps the closed writer, so a later write or close for this request
				// throws IOException and returns false.
				mBufferRequest1.close();
			} catch (IOException e) {
				return false;
			}
			break;
		case SECOND_REQUEST:
			try {
				mBufferRequest2.write("]");
				mBufferRequest2.close();
			} catch (IOException e) {
				return false;
			}
			break;
		default:
			return true;
		}
		
		return true;
	}

	/*
	 * Delete scan files
	 */
	void deleteScanFiles() {
		if (mFileRequest1 != null) {
			BDUtils.logDebugError(TAG, "LOG_GEO: AM STERS: " + mFileRequest1.getName());
			mFileRequest1.delete();
		}
		if (mFileRequest2 != null) {
			BDUtils.logDebugError(TAG, "LOG_GEO: AM STERS: " + mFileRequest2.getName());
			mFileRequest2.delete();
		}
		
		// set null values
		setNullValues();
	}
}
