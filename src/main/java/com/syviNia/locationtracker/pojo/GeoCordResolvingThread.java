/*
 * Resolves pending coordinate rows into postal addresses on a background thread and reports
 * completion through a Handler. getInstance keeps one instance per process, and start() spawns a
 * thread only when no run is in progress. run() takes the ten newest NOT_RESOLVED_GEOCODE rows,
 * asks the platform Geocoder for one address per row, and stores the joined address lines, which
 * marks the row RESOLVED. When the batch ends it clears isAlive and posts a "work_done" message to
 * the handler given at creation.
 */
package com.syviNia.locationtracker.pojo;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.syviNia.locationtracker.database.LocationDatabase;
import com.syviNia.locationtracker.database.LocationSqliteHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoCordResolvingThread implements Runnable{
    private static final String TAG = "GeoCordResolvingThread";
    private static final int QUEUE_SIZE = 10;
    private static GeoCordResolvingThread singleton=null;
    /**
     * Set by start() before the thread begins and cleared by run() at its end, so a start() call
     * made during a run does nothing.
     */
    private boolean isAlive = false;
        private Handler mHandler;
        private Thread mThread;
        private Geocoder mGeoCoder;
        private LocationDatabase mDatabase;
    private GeoCordResolvingThread() {

    }

    /**
     * Opens the shared database and holds it for the life of the object; finalize() releases it.
     */
    private GeoCordResolvingThread(Context context, Handler handle) {
        mHandler = handle;
        mDatabase = LocationDatabase.getInstance(context);
        mDatabase.open();
        mGeoCoder = new Geocoder(context, Locale.getDefault());
    }

    public boolean isAlive() {
        return isAlive;
    }

    /**
     * The first call fixes the context and handler; arguments passed by later calls are ignored.
     */
    public  static GeoCordResolvingThread getInstance(Context context, Handler handle) {
        if(singleton == null)
           singleton = new GeoCordResolvingThread(context, handle);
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
        Cursor cursor = mDatabase.getPendingGeoCords(QUEUE_SIZE);
        if(cursor.moveToFirst()) {
            int index_id = cursor.getColumnIndex(LocationSqliteHelper.COLUMN_ID);
            int index_lat = cursor.getColumnIndex(LocationSqliteHelper.COLUMN_LOCATION_LAT);
            int index_lng = cursor.getColumnIndex(LocationSqliteHelper.COLUMN_LOCATION_LNG);
            do{
                try {
                    double lat = cursor.getDouble(index_lat);
                    double lng =  cursor.getDouble(index_lng);
                    // Inside the do-while, continue jumps to the moveToNext() condition, so a row
                    // with no result is skipped and stays pending for a later run; an IOException
                    // likewise leaves only that row unchanged.
                    List<Address> addressResults = mGeoCoder.getFromLocation(lat,lng,1);
                    // no address known for these coordinates, leave the entry pending
                    if(addressResults == null || addressResults.isEmpty())
                        continue;
                    ArrayList<String>  addressFragments = new ArrayList<String>();
                    Address address = addressResults.get(0) ;
                    for(int i =0; i <= address.getMaxAddressLineIndex(); i++)
                       addressFragments.add(address.getAddressLine(i));

                    // Each address line becomes one line of the stored text; for example, the
                    // lines "1 Main St" and "Springfield" are stored as two lines joined by the
                    // platform line separator.
                    String geoCordAddress = TextUtils.join(System.getProperty("line.separator"),addressFragments);
                    Log.v(TAG,geoCordAddress);
                    mDatabase.updateAddressForGeoCords(cursor.getInt(index_id), geoCordAddress);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }while (cursor.moveToNext());
        }
        if(cursor != null)
           cursor.close();
        isAlive = false;
        informDone();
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
        mDatabase.close();
    }
}
