/*
 * Builds a compact JSON description of an Android package. The object holds the version code and
 * name, the package name, the component names, the android.permission names and an MD5 hash,
 * nested as m{c,n,p,a{a,p,r,s},u}, h{m} and l. For an installed package the values come from a
 * PackageInfo. For a package file, the file is opened as a zip and its AndroidManifest.xml stream
 * is passed to ScanSDFile.getApkInfo. If the zip open fails with a duplicate-entry-name error, a
 * placeholder with the same layout, empty component lists and the file's own MD5 is returned
 * instead. Other failures in the file path yield null.
 */
package com.lantavia.scanner.server;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import com.bd.android.connect.BDHashing;
import com.bd.android.shared.BDLogging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offline package analyzer - make mandh object
 *
 */
@SuppressWarnings("WeakerAccess")
class PackageAnalyser {
	
	static final int SCANNER_FLAGS = 4111;
	
	/**
	 * Create fake malware json object
	 * Used for avoiding possible crashes of zip libraries by manually creating json
	 * @param filePath - file path
	 * @return - malware json object
	 */
	@SuppressWarnings("SameParameterValue")
	private static JSONObject CreateFakeMalwareJSONObject(String filePath) {

		JSONObject localInfo;
		JSONObject appComp;
		JSONObject mdata;
		JSONObject hash;
		JSONArray activities;
		JSONArray providers;
		JSONArray receivers;
		JSONArray services;
		JSONArray perms;
		try {
			localInfo = new JSONObject();
			mdata = new JSONObject();
			appComp = new JSONObject();
			hash = new JSONObject();
			
			activities = new JSONArray();
			providers = new JSONArray();
			receivers = new JSONArray();
			services = new JSONArray();
			perms = new JSONArray();
			
			// The MD5 here is computed from the file itself rather than taken from a caller;
			// putOpt leaves out the key if file_md5 returns null.
			hash.putOpt("m", BDHashing.file_md5(filePath));
			
			mdata.putOpt("c", 0);
			// The version name and package name are set to the literal text "null", not to JSON
			// null, because no manifest was read.
			mdata.putOpt("n", "null");
			mdata.putOpt("p", "null");
			appComp.putOpt("a", activities);
			appComp.putOpt("p", providers);
			appComp.putOpt("r", receivers);
			appComp.putOpt("s", services);
			mdata.putOpt("a", appComp);
			mdata.putOpt("u", perms);
			
			localInfo.putOpt("m", mdata);
			localInfo.putOpt("h", hash);
			// l is 1 here, while GetInstalledPackageMandHJSON sets it to 0.
			localInfo.putOpt("l", 1);



		} catch (JSONException e) {
			// Any JSONException makes the whole placeholder null.
			return null;
		}

		return localInfo;
	}
	
	/**
	 * Get mandh json object for a non-installed package
	 * @param filePath - file path
     * @return
     */
	static JSONObject GetFilePackageMandHJSON(final String filePath, final String md5, final boolean isPlus) {
		ZipFile zf = null;
		ZipEntry ze = null;
		JSONObject localInfo = null;
		InputStream	is = null;

		try {
			// open file as zip
			File file = new File(filePath);
			zf = new ZipFile(file, ZipFile.OPEN_READ);
			// get androidmanifest.xml
			ze = zf.getEntry("AndroidManifest.xml");
			// An archive without an AndroidManifest.xml entry returns null without logging
			// anything.
			if (ze != null) {
				// get androidmanifest.xml as inputstream and pass it to get packageinfo
				is = zf.getInputStream(ze);
				// The entry stream is not closed here; closing the ZipFile in finally also closes
				// the streams opened from it.
				localInfo = ScanSDFile.getApkInfo(filePath, is, md5, false, isPlus);
			}
			
				
		} catch (ZipException e) {
			String excMsg = e.getMessage();
			// apks with duplicate zip entries are reported through a fake malware object
			if (excMsg != null && excMsg.contains("Duplicate entry name")) {
				// Such files still get an object back; a ZipException with a null message is
				// dropped without logging.
				localInfo = CreateFakeMalwareJSONObject(filePath);
			}
			else if (excMsg != null) BDLogging.Log_ERROR_NO_STACKTRACE("ZipException in PackageAnalyzer - GetFilePackageMandHJSON" + " : " + e.toString());
		} catch (FileNotFoundException e) {
			// missing file: nothing to analyse
		} catch (Exception e) {
			BDLogging.Log_ERROR_NO_STACKTRACE("Error in PackageAnalyzer - GetFilePackageMandHJSON" + " : " + e.toString());
		} finally {
			// The zip is closed in finally, so it is closed on every path, including after the
			// placeholder is built.
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e) {
					// ignore close errors
				}
				
			}
		}
		return localInfo;
	}
	
	/**
	 * Get MHash for installed package
     * @param pkgInfo - package info object
     * @param md5 - md5 hash
     * @return
     */
	static JSONObject GetInstalledPackageMandHJSON(PackageInfo pkgInfo, final String md5) {
		JSONObject localInfo = null;
		
		
		//throw exception instead of returning null object for db operation
		if (pkgInfo == null) {
			// InvalidParameterException is unchecked, so callers are not forced by the compiler to
			// catch it.
			throw new InvalidParameterException();
		}
		
		try {

			localInfo = new JSONObject();
			JSONObject mdata = new JSONObject();

			mdata.put("c", pkgInfo.versionCode);
			// A missing versionName is replaced by the version code as text, so a code of 42 gives
			// "42".
			mdata.put("n", (pkgInfo.versionName == null ? pkgInfo.versionCode + "" :pkgInfo.versionName));
			mdata.put("p", pkgInfo.packageName);
			
			JSONObject appComp = new JSONObject();
			LinkedList<String> comp = new LinkedList<>();
			JSONArray a = new JSONArray();
			
			if (pkgInfo.activities != null) {
				for (ActivityInfo activityInfo : pkgInfo.activities) {
					if (activityInfo == null) continue;
					
					// Alias activities are recorded under their targetActivity, so an alias and
					// its target give a single entry.
					String targetActivity = null;
					if (activityInfo.targetActivity != null) {
						if (activityInfo.targetActivity.startsWith(pkgInfo.packageName)) {
							targetActivity = activityInfo.targetActivity.substring(pkgInfo.packageName.length());
						} else targetActivity = activityInfo.targetActivity;
					}
					else {
						// Names inside the package are shortened by the package prefix: for
						// package com.example.app, com.example.app.MainActivity becomes
						// ".MainActivity", while org.lib.Helper stays whole.
						if (activityInfo.name.startsWith(pkgInfo.packageName)) {
							targetActivity = activityInfo.name.substring(pkgInfo.packageName.length());
						} else targetActivity = activityInfo.name;
					}
					
					// comp removes duplicates while keeping first-seen order; contains walks the
					// whole list each time.
					if (!comp.contains(targetActivity))
						comp.add(targetActivity);
				}
			}
			for (String targetActivity : comp) {
				a.put(targetActivity);
			}
			// comp is reused for each section, so it has to be emptied before the next one starts.
			comp.clear();
			
			appComp.put("a", a);
			// Each section needs a new JSONArray because the previous one now belongs to appComp.
			a = new JSONArray();
			
			if (pkgInfo.providers != null) {
				for (ProviderInfo providerInfo : pkgInfo.providers) {
					if (providerInfo == null) continue;
					
					String targetProvider = null;
						// Providers are shortened with the same package-prefix rule as activities.
						if (providerInfo.name.startsWith(pkgInfo.packageName)) {
							targetProvider = providerInfo.name.substring(pkgInfo.packageName.length());
						} else targetProvider = providerInfo.name;
					
					if (!comp.contains(targetProvider))
						comp.add(targetProvider);
				}
			}
			for (String targetProvider : comp) {
				a.put(targetProvider);
			}
			comp.clear();
			
			appComp.put("p", a);
						
			a = new JSONArray();
			
			if (pkgInfo.receivers != null) {
				for (ActivityInfo activityInfo : pkgInfo.receivers) {
					if (activityInfo == null) continue;
					
					String targetActivity = null;
						// Receivers use only their own name; unlike activities, no target name is
						// looked at.
						if (activityInfo.name.startsWith(pkgInfo.packageName)) {
							targetActivity = activityInfo.name.substring(pkgInfo.packageName.length());
						} else targetActivity = activityInfo.name;
					
						if (!comp.contains(targetActivity))
							comp.add(targetActivity);
				}
			}
			for (String targetActivity : comp) {
				a.put(targetActivity);
			}
			comp.clear();
			
			appComp.put("r", a);
			a = new JSONArray();
			
			if (pkgInfo.services != null) {
				for (ServiceInfo serviceInfo : pkgInfo.services) {
					if (serviceInfo == null) continue;
					
					String targetService = null;
					if (serviceInfo.name.startsWith(pkgInfo.packageName)) {
						targetService = serviceInfo.name.substring(pkgInfo.packageName.length());
					} else targetService = serviceInfo.name;
					
					if (!comp.contains(targetService))
						comp.add(targetService);
				}
			}
			for (String targetService : comp) {
				a.put(targetService);
			}
			comp.clear();
			
			appComp.put("s", a);
			mdata.put("a", appComp);
			
			a = new JSONArray();
			
			if (pkgInfo.requestedPermissions != null) {
				for (String permName : pkgInfo.requestedPermissions) {
					if (permName == null) continue;
					// Only permissions in the android.permission. namespace are kept, with the
					// prefix removed, so android.permission.CAMERA becomes CAMERA; unlike
					// components, duplicates are not filtered here.
					if (!permName.startsWith("android.permission.")) continue;
					comp.add(permName.substring("android.permission.".length()));
				}
			}
			for (String perm : comp) {
				a.put(perm);
			}
			comp.clear();
			
			mdata.put("u", a);
			localInfo.put("m", mdata);
			
			JSONObject hash = new JSONObject();
			// A null md5 leaves "h" as an empty object, since putOpt skips null values.
			hash.putOpt("m", md5);
			
			// The hash object goes in even when empty, so "h" is always present in the result.
			localInfo.put("h" , hash);						
			localInfo.put("l", 0);

		} catch (JSONException e) {
			// A JSONException is logged, and the partly built object is replaced by null.
			BDLogging.Log_ERROR("Error in GetInstalledPackageMandHJSON: PackageAnalyzer");
			localInfo = null;
		}
		
		return localInfo;
		
	}
	
	
}
