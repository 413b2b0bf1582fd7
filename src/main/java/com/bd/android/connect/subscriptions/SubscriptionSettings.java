/*
 * Keeps per-app license state in a private SharedPreferences file and caches one parsed
 * SubscriptionInfo per app id in memory. Every stored value sits under a fixed prefix with the app
 * id appended, so one file holds entries for several apps. initialize must run before getInstance
 * returns anything but null. setLicense is the one path that writes the stored license and also
 * refreshes the cached entry, while getSubscriptionInfo fills the cache lazily from storage.
 */
package com.bd.android.connect.subscriptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bd.android.connect.BDUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTimeUtils;
import org.json.JSONException;
import org.json.JSONObject;

class SubscriptionSettings {

	private static final String TAG = "SubscriptionSettings";
	/**
	 * Stays null until initialize runs; later initialize calls keep the first instance and ignore
	 * their context.
	 */
	private static SubscriptionSettings mInstance = null;
	private static final String PREF_SUBSCRIPTIONS_FILE = "bd.subscriptions";
	private static final String PREF_LICENSE_DATA = "PREF_LICENSE_DATA";
	private static final String PREF_LICENSE_STATUS_REASON = "PREF_LICENSE_STATUS_REASON";
	private static final String PREF_LICENSE_LAST_CHECK = "PREF_LICENSE_LAST_CHECK";
	private static final String PREF_PRODUCTS_ID = "PREF_PRODUCTS_ID";

	private SharedPreferences mPrefs = null;
	/**
	 * Keyed by app id; once an entry exists it changes only through setLicense.
	 */
	private Map<String, SubscriptionInfo> subscriptions;


	private SubscriptionSettings(Context context) {
		mPrefs = context.getSharedPreferences(PREF_SUBSCRIPTIONS_FILE, Context.MODE_PRIVATE);
		this.subscriptions = new HashMap<String, SubscriptionInfo>();
	}

	static synchronized void initialize(Context context) {
		if (mInstance == null) {
			mInstance =  new SubscriptionSettings(context);
		}
	}

	static SubscriptionSettings getInstance() {
		return mInstance;
	}

	void setLicense(@NonNull String appId, String json) {
		// A null license wipes the stored data, last-check time and status reason for that app, so
		// later reads fall back to their defaults.
		if(json == null) {
			mPrefs.edit().remove(PREF_LICENSE_DATA + appId).remove(PREF_LICENSE_LAST_CHECK + appId).remove(PREF_LICENSE_STATUS_REASON + appId).apply();
		} else {
			mPrefs.edit().putString(PREF_LICENSE_DATA + appId, json).apply();
		}
		// The cached entry is updated with the same json, including null, so memory stays in step
		// with storage.
		if(!subscriptions.containsKey(appId)) {
			subscriptions.put(appId, new SubscriptionInfo());
		}
		subscriptions.get(appId).update(json);
	}

	private String getLicense(String appId) {
		// The key is the prefix plus the id, so app id "x" reads "PREF_LICENSE_DATAx"; an absent
		// entry yields the empty string.
		String license = mPrefs.getString(PREF_LICENSE_DATA + appId, "");
		BDUtils.logDebugError(TAG, "getLicense(" + appId + ") returns " + license);
		return license;
	}

	void setServerTime(String appId, long serverTime) {
		String data = getLicense(appId);
		// If nothing is stored or the JSON can't be parsed, nothing changes. Otherwise server_time
		// is added or overwritten and written back through setLicense, which also refreshes the
		// cache.
		if (TextUtils.isEmpty(data)) return;
		try {
			JSONObject license = new JSONObject(data);
			license.put("server_time", serverTime);
			setLicense(appId, license.toString());
		} catch (JSONException e) {
			return;
		}
	}

	void setSubscriptionReasonStatus(String appId, int reason) {
		mPrefs.edit().putInt(PREF_LICENSE_STATUS_REASON + appId, reason).apply();
	}

	int getSubscriptionReasonStatus(String appId) {
		return mPrefs.getInt(PREF_LICENSE_STATUS_REASON + appId, 2004);
	}

	void setLastCheckSubscription(String appId) {
		long currentTimeMillis = DateTimeUtils.currentTimeMillis();
		mPrefs.edit().putLong(PREF_LICENSE_LAST_CHECK + appId, currentTimeMillis).apply();
	}

	long getLastCheckSubscription(String appId) {
		// 0 means no check has been recorded for this app.
		return mPrefs.getLong(PREF_LICENSE_LAST_CHECK + appId, 0);
	}

	// Moves values stored under the legacy keys (without app id suffix) to the per-app keys
	void updateWithVPN(String appId) {
		// Each legacy value overwrites any per-app value already stored for this id, and the
		// legacy key is removed in the same edit, so a second call moves nothing.
		if (mPrefs.contains(PREF_LICENSE_DATA)) {
			mPrefs.edit()
				.putString(PREF_LICENSE_DATA + appId, mPrefs.getString(PREF_LICENSE_DATA, ""))
				.remove(PREF_LICENSE_DATA)
				.apply();
		}
		if (mPrefs.contains(PREF_LICENSE_STATUS_REASON)) {
			mPrefs.edit()
				.putInt(PREF_LICENSE_STATUS_REASON + appId, mPrefs.getInt(PREF_LICENSE_STATUS_REASON, 2004))
				.remove(PREF_LICENSE_STATUS_REASON)
				.apply();
		}
		if (mPrefs.contains(PREF_LICENSE_LAST_CHECK)) {
			mPrefs.edit()
				.putLong(PREF_LICENSE_LAST_CHECK + appId, mPrefs.getLong(PREF_LICENSE_LAST_CHECK, 0))
				.remove(PREF_LICENSE_LAST_CHECK)
				.apply();
		}
	}

	@NonNull
	SubscriptionInfo getSubscriptionInfo(String appId) {
		// The first access builds the entry from the stored license, which is the empty string if
		// there is none; later calls return the cached object.
		if(!subscriptions.containsKey(appId)) {
			subscriptions.put(appId, new SubscriptionInfo().update(getLicense(appId)));
		}
		return subscriptions.get(appId);
	}


	/**
	 * Callers must not modify the returned set, as SharedPreferences requires; pass a new set to
	 * setAppIds instead. An empty set comes back when none was saved.
	 */
	@SuppressWarnings("ConfusingArgumentToVarargsMethod")
	Set<String> getAppIds() {
		return mPrefs.getStringSet(PREF_PRODUCTS_ID, new HashSet<String>());
	}

	void setAppIds(Set<String> appIds) {
		mPrefs.edit().putStringSet(PREF_PRODUCTS_ID, appIds).apply();
	}


}
