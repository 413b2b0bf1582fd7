package com.syviNia.antiTheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Skeleton: the least that compiles; its own issue completes it. */
public class AntiTheftBroadcast extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
