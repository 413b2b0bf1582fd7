package com.syviNia.parental;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Skeleton: the least that compiles; its own issue completes it. */
public class ParentalService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
