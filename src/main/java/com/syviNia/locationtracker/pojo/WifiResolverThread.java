/*
 * Turns stored Wi-Fi scan strings into coordinates on a background thread by querying an HTTP
 * location service, then reports completion through a Handler. run() reads up to ten
 * NOT_RESOLVED_WIFI rows, newest first, and appends each row's address column to
 * WIFI_ADDRESS_RESOLVER. For each successful reply it writes latitude, longitude and accuracy
 * back, which passes the row on to geocoding. start() launches a thread only when none is running,
 * and run() clears isAlive and posts "work_done" when the batch ends.
 */
package com.syviNia.locationtracker.pojo;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.syviNia.locationtracker.database.LocationDatabase;
import com.syviNia.locationtracker.database.LocationSqliteHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class WifiResolverThread implements Runnable{

    private static final String TAG = "GeoCordResolvingThread";
    private static final String WIFI_ADDRESS_RESOLVER = "https://maps.googleapis.com/maps/api/browserlocation/json?browser=true&sensor=true&wifi=";
    private static final int QUEUE_SIZE = 10;
    private static WifiResolverThread singleton=null;
    private boolean isAlive = false;
    private Handler mHandler;
    private Thread mThread;
    /**
     * Holds the most recent connection only so finalize() can disconnect it; each lookup replaces
     * it.
     */
    private HttpURLConnection connection;
    private LocationDatabase mDatabase;

    private WifiResolverThread() {

    }

    /**
     * This constructor is public, so instances can also be created outside getInstance; each one
     * opens the shared database once more and releases it in finalize().
     */
    public WifiResolverThread(Context context, Handler handle) {
        mHandler = handle;
        mDatabase = LocationDatabase.getInstance(context);
        mDatabase.open();
    }

    public boolean isAlive() {
        return isAlive;
    }
    public  static WifiResolverThread getInstance(Context context, Handler handle) {
        if(singleton == null)
           singleton = new WifiResolverThread(context, handle);
        return singleton;
    }

    public void start() {
            if(!isAlive) {
                isAlive = true;
                mThread = new Thread(this);
                mThread.start();
            }
    }

    @Override
    public void run() {
        Cursor cursor = mDatabase.getPendingWifi(QUEUE_SIZE);
        if(cursor.moveToFirst()) {
            int index_id = cursor.getColumnIndex(LocationSqliteHelper.COLUMN_ID);
            int index_wifis = cursor.getColumnIndex(LocationSqliteHelper.COLUMN_LOCATION_ADDR);
            do{
              Location resolvedLocation = resolveWifiToGeoCord(cursor.getString(index_wifis));
            // A failed or non-OK lookup yields null, so the row keeps NOT_RESOLVED_WIFI and is
            // tried again on a later run.
            if(resolvedLocation != null) {
              mDatabase.updateGeoCordsForWifi(cursor.getInt(index_id),resolvedLocation.getLatitude(),
                                                          resolvedLocation.getLongitude(), resolvedLocation.getAccuracy());
            }
            }while (cursor.moveToNext());
        }
        cursor.close();
        isAlive = false;
        informDone();
    }

    /**
     * Expects a JSON reply with status "OK", a location object holding lat and lng, and a
     * top-level accuracy read as an int. Any missing key, network error or parse error is caught
     * and gives null, as does any status other than "OK".
     */
    protected Location resolveWifiToGeoCord(String scanResults) {
        try {
            URL url = new URL(WIFI_ADDRESS_RESOLVER + scanResults);
            connection = (HttpURLConnection) url.openConnection();
            String response = readStream(connection.getInputStream());
            JSONObject root = new JSONObject(response);

            if(root.getString("status").equals("OK")) {
               JSONObject locationObject = root.getJSONObject("location");
               Location location = new Location("");
               location.setLatitude(locationObject.getDouble("lat"));
               location.setLongitude(locationObject.getDouble("lng"));
               location.setAccuracy(root.getInt("accuracy"));
                location.setProvider("wifi");
               return location;
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins lines with no separator; this is enough for JSON, where newlines between tokens carry
     * no meaning.
     */
    private String readStream(InputStream in) {
        StringBuilder text = new StringBuilder();
        Scanner scanner = new Scanner(in);
        while (scanner.hasNextLine()) {
            text.append(scanner.nextLine());
        }
        scanner.close();
        return text.toString();
    }

    public void informDone() {
        Message msg = mHandler.obtainMessage();
        Bundle bundle = prepareMsg();
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private Bundle prepareMsg() {
        Bundle bundle = new Bundle();
        bundle.putString("thread_type","work_done");
        return bundle;
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if(connection != null)
            connection.disconnect();
        mDatabase.close();
    }


}
