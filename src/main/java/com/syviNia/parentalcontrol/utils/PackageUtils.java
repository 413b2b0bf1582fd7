/*
 * Asks AppOpsManager whether the usage-stats operation is allowed for this app's own uid and
 * package.
 */
package com.syviNia.parentalcontrol.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageUtils
{
	/**
	 * True while the app has no usage access, which ParentalService needs to see the application
	 * in front.
	 */
	public static boolean needPermissionForBlocking(Context context)
	{
		try
		{
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			AppOpsManager appOpsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
			// Only MODE_ALLOWED counts; any other mode reports that the permission is needed.
			return mode != AppOpsManager.MODE_ALLOWED;
		} catch (PackageManager.NameNotFoundException e)
		{
			// If its own package cannot be found, the permission is reported as needed.
			return true;
		}
	}
}
