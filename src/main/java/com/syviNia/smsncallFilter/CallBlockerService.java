package com.syviNia.smsncallFilter;

import android.content.Context;
import android.content.Intent;

/** Skeleton: the least that compiles; its own issue completes it. */
public class CallBlockerService {
	public CallBlockerService(Context context) {
	}

	public void start(Intent intent, String mode) {
	}
}
