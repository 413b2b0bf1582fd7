package com.syviNia.common;

import android.provider.Settings;

import com.syviNia.mainTab.R;

/**
 * Explains why blocking applications needs usage access, and opens the system page where it is
 * granted.
 */
public class DevicePermisionActivity extends AccessibilityPermisionActivity
{
	public DevicePermisionActivity()
	{
		titleId = R.string.usage_access_permission;
		messageId = R.string.usage_access_permission_message;
		settingsAction = Settings.ACTION_USAGE_ACCESS_SETTINGS;
	}
}
