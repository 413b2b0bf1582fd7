/*
 * Produces a pseudo-location that carries a Wi-Fi scan instead of coordinates.
 * requestLocationUpdate starts a scan, turning Wi-Fi on first if it was off, and registers
 * wifiScanReceiver. When results arrive the receiver unregisters itself, encodes each access point
 * into a query-string fragment, restores the earlier Wi-Fi state, and hands the listener a
 * Location at 0,0 whose extras hold that fragment under KEY_WIFI_SCAN_RESULTS.
 */
package com.syviNia.locationtracker.pojo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.List;

public class NetworkLocationFinderImpl implements NetworkLocationFinder {
    private LocationListener mLocationListener;
    private Context mContext;

    public static final String CUSTOM_PROVIDER = "home_grown_provider";
    public static final String KEY_WIFI_SCAN_RESULTS = "wifi_scan_results";
    private WifiManager wifiManager;
    /**
     * Records whether Wi-Fi was on before the scan, so the receiver switches it back off only if
     * this class turned it on.
     */
    private boolean wasWifiPreviouslyEnabled;

    public NetworkLocationFinderImpl(Context context, LocationListener locationListener) {
        this.mContext = context;
        this.mLocationListener = locationListener;
    }

    @Override
    public void requestLocationUpdate() {
         forceScanWifi();
    }

    private void forceScanWifi() {
        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        wasWifiPreviouslyEnabled = wifiManager.isWifiEnabled();
        boolean scanStarted;
                // When Wi-Fi was off, a successful enable counts as starting the scan; the
                // receiver begins the actual scan once the state-change broadcast arrives.
                if(!wasWifiPreviouslyEnabled)
                  scanStarted = wifiManager.setWifiEnabled(true);
                else
                  scanStarted = wifiManager.startScan();
        // The receiver is registered only when enabling or scanning was accepted; otherwise the
        // listener gets no callback for this request.
        if (scanStarted) {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                    filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                    mContext.registerReceiver(wifiScanReceiver, filter);
                }
            }

    protected  BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                //ON CHANGE OF WIFI STATE, START SCANNING THE WIFI IMMEDIATELY
                wifiManager.startScan();
            }
            else if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                String wifiScanResults = null;
                // Unregistering before anything else means one scan-results broadcast is consumed
                // per request.
                context.unregisterReceiver(wifiScanReceiver);
                List<ScanResult> providedResults = wifiManager.getScanResults();
                for(ScanResult result : providedResults) {
                    // Adds one "&wifi=mac:...|ssid:...|ss:<level>%25" segment per access point,
                    // its value URL-encoded for appending to a URL. With no results the
                    // string stays null.
                    wifiScanResults = (wifiScanResults == null ? "" : wifiScanResults) + "&wifi=" + URLEncoder.encode("mac:" + result.BSSID + "|ssid:" + result.SSID + "|ss:" + result.level)+"%25"  ;
                }
                if(!wasWifiPreviouslyEnabled)
                     wifiManager.setWifiEnabled(false);
                if(mLocationListener != null) {
                    mLocationListener.onLocationChanged(prepareLocation(wifiScanResults));
                }
            }
        }

        // Latitude and longitude are 0.0 placeholders; the CUSTOM_PROVIDER name marks the location
        // as carrying scan data in its extras, and that value is null when no access points were
        // found.
        private Location prepareLocation(String wifiScanResults) {
            Location location = new Location("");
            location.setLatitude(0.0);
            location.setLongitude(0.0);
            Bundle bundle = new Bundle();
            bundle.putString(KEY_WIFI_SCAN_RESULTS,wifiScanResults);
            location.setExtras(bundle);
            location.setProvider(CUSTOM_PROVIDER);
            return location;
        }
    };


    @Override
    public void setChangedLocationListener(LocationListener locationListener) {
        this.mLocationListener = locationListener;
    }

    @Override
    public void cancel() {

    }
}
