package com.syviNia.license;

import android.content.Context;
import android.os.Handler;

/** Skeleton: the least that compiles; its own issue completes it. */
public class RegistrationThread extends Thread {
	public RegistrationThread(Context context, Handler handler, int request, int typeOfLicense) {
	}
}
