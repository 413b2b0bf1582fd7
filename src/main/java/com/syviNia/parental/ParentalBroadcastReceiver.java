package com.syviNia.parental;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Skeleton: the least that compiles; its own issue completes it. */
public class ParentalBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
