package com.syviNia.license;

import android.app.Activity;

/** Skeleton: the least that compiles; its own issue completes it. */
public class License extends Activity {
}
