/*
 * Picks a usable cached fix from the device's location providers without requesting new updates.
 * getLastBestLocation scans every provider's last known location and keeps the freshest one that
 * passes both an age limit and an accuracy limit. The listener setter only stores the listener,
 * and cancel() removes updates for singleLocationUpdatePI when it is set.
 */
package com.syviNia.locationtracker.pojo;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.syviNia.locationtracker.services.LocateService;
import com.syviNia.locationtracker.utils.Logger;

import java.util.Calendar;
import java.util.List;

public class LastLocationFinderImpl implements LastLocationFinder {
    protected LocationManager mLocationManager;
    protected LocationListener mLocationListener;
    protected Context mContext;
    protected static String TAG = "LastLocationFinder";
    protected PendingIntent singleLocationUpdatePI;

    public LastLocationFinderImpl(Context context) {
        this.mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Checks the last known location of every provider on the device and picks
     * the most recent one that is younger than minTime and more accurate than
     * minDistance.
     *
     * @return Best last known location or null
     */
    @Override
    public Location getLastBestLocation(int minDistance, long minTime) {
        Location bestResult = null;
        Calendar c = Calendar.getInstance();
        long bestDeltaTime = Long.MAX_VALUE;
         c.getTimeInMillis();

        List<String> matchingProviders = mLocationManager.getAllProviders();
        int count = 1;
        // count numbers the providers from 1 in getAllProviders() order for the debug tags, and
        // advances even when a provider has no fix.
        for (String provider : matchingProviders) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null) {
                LocateService.locationDebug("S"+count, location);
                float accuracy = location.getAccuracy();
                long time = location.getTime();
                // The same Calendar instant is used for every provider, so their ages are
                // comparable.
                long currentTime = c.getTimeInMillis();
                long deltaTime = currentTime - time;
                Logger.getInstance().d("S"+count, "minDistance=" + minDistance + "minTime=" + minTime);
                Logger.getInstance().d("S"+count, " deltaTime=" + deltaTime +" accuracy=" + accuracy +" deltaTime=" + deltaTime+" bestDeltaTime="+ bestDeltaTime);
                // Both limits are strict. With minTime 60000 and minDistance 50, a fix 30000 ms
                // old with accuracy 20 passes, while one exactly 60000 ms old does not. Among
                // passing fixes the smallest deltaTime wins, and null is returned if none passes.
                if (deltaTime < minTime && accuracy < minDistance ) {
                    if(bestDeltaTime >deltaTime) {
                        bestResult = location;
                        bestDeltaTime = deltaTime;
                    }


                }
            }
            count++;
        }
        return bestResult;
    }

    @Override
    public void setChangedLocationListener(LocationListener locationListener) {
        this.mLocationListener = locationListener;
    }

    @Override
    public void cancel() {
        if (singleLocationUpdatePI != null)
            mLocationManager.removeUpdates(singleLocationUpdatePI);
    }
}
