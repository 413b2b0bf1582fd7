package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google's push client library (gcm.jar, GCMBroadcastReceiver): hands the push
 * service's REGISTRATION and RECEIVE broadcasts to the app's service, named as the library names it:
 * the application package followed by ".GCMIntentService".
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// Starts the service directly, without the wake lock the library takes first.
		context.startService(intent);
		setResult(Activity.RESULT_OK, null, null);
	}
}
