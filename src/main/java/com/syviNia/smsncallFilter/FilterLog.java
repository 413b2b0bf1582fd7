package com.syviNia.smsncallFilter;

import android.app.Activity;

/** Skeleton: the least that compiles; its own issue completes it. */
public class FilterLog extends Activity {
}
