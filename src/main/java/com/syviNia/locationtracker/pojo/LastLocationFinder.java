package com.syviNia.locationtracker.pojo;

import android.location.Location;
import android.location.LocationListener;

/**
 * Finds the best location the device already knows.
 */
public interface LastLocationFinder {
	Location getLastBestLocation(int minDistance, long minTime);

	void setChangedLocationListener(LocationListener locationListener);

	void cancel();
}
