package com.syviNia.antiTheftCloud;

import android.content.Context;

/** Skeleton: the least that compiles; its own issue completes it. */
public class AntiTheftFunctioning {
	public AntiTheftFunctioning(Context context) {
	}
}
