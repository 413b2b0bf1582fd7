package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Stand-in for Google's push client library (gcm.jar, GCMRegistrar): the push service itself is not
 * rebuilt. register() answers at once as the push service would, with the REGISTRATION broadcast
 * that GCMBroadcastReceiver hands to the app's GCMIntentService. The state is kept in the app's
 * default preferences under registration_id and registered_on_server, the keys commonGlobalVariables
 * names for it.
 */
public final class GCMRegistrar {
	static final String REGISTRATION_ID = "registration_id";
	static final String REGISTERED_ON_SERVER = "registered_on_server";

	private GCMRegistrar() {
	}

	/**
	 * Checks only the API level, whereas the library also throws when the Google services
	 * framework package is not installed.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8");
	}

	public static void checkManifest(Context context) {
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
			throw new IllegalStateException("No receiver for action " + intent.getAction());
	}

	/**
	 * Sends no request to the push service and ignores senderIds: it broadcasts a made-up
	 * registration id at once.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra("registration_id", "stub-" + UUID.randomUUID());
		context.sendBroadcast(intent);
	}

	public static String getRegistrationId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(REGISTRATION_ID, regId).commit();
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static boolean isRegisteredOnServer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(REGISTERED_ON_SERVER, false);
	}

	/** The library's retry receiver is not part of the stand-in: nothing to release. */
	public static void onDestroy(Context context) {
	}
}
