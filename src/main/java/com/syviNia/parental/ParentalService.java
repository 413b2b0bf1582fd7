/*
 * Keeps the running mode in the static parentalMode, which MyAccessibilityService reads to decide
 * whether to block websites. In the application modes it polls the foreground application once a
 * second. Each start command reads the lock state and mode from prefs, lets intent extras override
 * them, cancels any pending check and then either stops the service or posts the check. The check
 * finds the package that last came to the front and sends the user home when the
 * applicationPreference file does not mark that package allowed.
 */
package com.syviNia.parental;

import java.util.List;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.mainTab.R;

/**
 * Parental control. Extras "isRunning" and "parental_mode" (0 off, 1 websites, 2 applications,
 * 3 both); without them the stored "parentalLockState" and "parental_mode" are used. While it runs,
 * an application switched off in ApplicationList is sent away when it comes to the front, and
 * MyAccessibilityService blocks websites when the mode names them.
 */
public class ParentalService extends Service
{
	public static final int MODE_OFF = 0;
	public static final int MODE_WEBSITE = 1;
	public static final int MODE_APPLICATION = 2;
	public static final int MODE_BOTH = 3;
	
	/** The mode of the running service; MODE_OFF when it is stopped. */
	public static int parentalMode = MODE_OFF;
	
	/**
	 * Milliseconds between foreground checks.
	 */
	private static final int CHECK_INTERVAL = 1000;
	private Handler handler = new Handler();
	/**
	 * Start of the next usage-event query window. It is moved past each foreground event seen, so
	 * the same event is acted on only once.
	 */
	private long lastEventTime = 0;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isRunning = pref.getBoolean("parentalLockState", false);
		int mode = pref.getInt("parental_mode", MODE_OFF);
		if (intent != null)
		{
			// Extras win over the stored values. A null intent keeps the stored ones.
			isRunning = intent.getBooleanExtra("isRunning", isRunning);
			mode = intent.getIntExtra("parental_mode", mode);
		}
		WriteLogToFile.write_general_log("ParentalService - start " + isRunning + " " + mode, this);
		
		// Removing the callback first means a repeated start never runs two check loops at once.
		handler.removeCallbacks(checkForegroundApp);
		if (!isRunning || mode == MODE_OFF)
		{
			parentalMode = MODE_OFF;
			stopSelf();
			return START_NOT_STICKY;
		}
		parentalMode = mode;
		// From API 21, events from before this start fall outside the window, so an application
		// already in front is only checked once it comes to the front again.
		lastEventTime = System.currentTimeMillis();
		if (mode == MODE_APPLICATION || mode == MODE_BOTH)
		{
			handler.post(checkForegroundApp);
		}
		return START_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		handler.removeCallbacks(checkForegroundApp);
		parentalMode = MODE_OFF;
		super.onDestroy();
	}
	
	private Runnable checkForegroundApp = new Runnable()
	{
		public void run()
		{
			String packageName = getForegroundPackage();
			if (packageName != null && !packageName.equals(getPackageName()))
			{
				SharedPreferences appPref = getSharedPreferences("applicationPreference", Context.MODE_PRIVATE);
				// An application with no stored entry is blocked, matching the default that
				// ApplicationList shows.
				if (!appPref.getBoolean(packageName, false))
				{
					blockApplication(packageName);
				}
			}
			// Reposts itself, so the loop runs until onStartCommand or onDestroy removes it.
			handler.postDelayed(this, CHECK_INTERVAL);
		}
	};
	
	/**
	 * The application that came to the front since the last check, or null.
	 */
	private String getForegroundPackage()
	{
		// Before API 21 the top task is read directly, so the package in front is reported on
		// every check, not only when it comes to the front.
		if (Build.VERSION.SDK_INT < 21)
		{
			List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1);
			return tasks.isEmpty() ? null : tasks.get(0).topActivity.getPackageName();
		}
		String packageName = null;
		long now = System.currentTimeMillis();
		UsageStatsManager usageStatsManager = (UsageStatsManager)getSystemService(Context.USAGE_STATS_SERVICE);
		UsageEvents events = usageStatsManager.queryEvents(lastEventTime, now + 1);
		UsageEvents.Event event = new UsageEvents.Event();
		while (events.hasNextEvent())
		{
			events.getNextEvent(event);
			// The last foreground event in the window wins. E.g. with lastEventTime 1000 and
			// events at 1200 for A and 1500 for B, B is returned and lastEventTime becomes 1501.
			if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND && event.getTimeStamp() >= lastEventTime)
			{
				packageName = event.getPackageName();
				lastEventTime = event.getTimeStamp() + 1;
			}
		}
		return packageName;
	}
	
	private void blockApplication(String packageName)
	{
		WriteLogToFile.write_general_log("ParentalService - block " + packageName, this);
		// The package name stands in as the label if the package cannot be found.
		CharSequence label = packageName;
		try
		{
			PackageManager pm = getPackageManager();
			label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
		} catch (PackageManager.NameNotFoundException e)
		{
		}
		Toast.makeText(this, getString(R.string.application_s_is_blocked, label), Toast.LENGTH_LONG).show();
		
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
	}
}
