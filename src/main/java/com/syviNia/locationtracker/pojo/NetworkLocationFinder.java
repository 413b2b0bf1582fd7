package com.syviNia.locationtracker.pojo;

import android.location.LocationListener;

/**
 * Finds a location from the network around the device and hands it to the listener.
 */
public interface NetworkLocationFinder {
	void requestLocationUpdate();

	void setChangedLocationListener(LocationListener locationListener);

	void cancel();
}
