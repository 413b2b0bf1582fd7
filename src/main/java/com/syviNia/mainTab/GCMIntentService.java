package com.syviNia.mainTab;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.syviNia.antiTheftCloud.CommonUtilities;

/**
 * Receives the push service's answers: the registration (shown to the main screen, which waits for
 * it) and the messages of the cloud anti-theft server, which carry the feature status and sync id
 * of the commands asked for from the web.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(CommonUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		int featureStatus = Integer.parseInt(intent.getStringExtra("feature_status"));
		int syncId = Integer.parseInt(intent.getStringExtra("sync_id"));
		CommonUtilities.callMainIntentServiceUsingFeatureStatus(context, featureStatus, syncId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
	}
}
