package com.syviNia.antiTheftCloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Skeleton: the least that compiles; its own issue completes it. */
public class GetNextCallFromServerService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
