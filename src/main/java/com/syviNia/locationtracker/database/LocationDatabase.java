/*
 * Wraps one shared SQLite connection to the location table and moves rows through a pipeline keyed
 * on the status column. A row enters either as a Wi-Fi scan string (NOT_RESOLVED_WIFI) or as
 * coordinates (NOT_RESOLVED_GEOCODE). updateGeoCordsForWifi turns the first kind into the second,
 * and updateAddressForGeoCords marks a row RESOLVED once it has an address. Callers bracket their
 * use with open() and close(), which are reference counted, and every query or write depends on
 * mDatabase having been set by an earlier open().
 */
package com.syviNia.locationtracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.syviNia.locationtracker.domain.LocationResolutionStatus;

import java.util.concurrent.atomic.AtomicInteger;

public class LocationDatabase {

	  private LocationSqliteHelper mDatabaseHelper;
	  private static volatile LocationDatabase mSingletonInstance;
	  /**
	   * Counts outstanding open() calls so that nested users share one SQLiteDatabase: only the
	   * step from 0 to 1 opens it, and only the step from 1 to 0 closes it.
	   */
	  private AtomicInteger mOpenCounter = new AtomicInteger();
	  private SQLiteDatabase mDatabase;
	   
	  private LocationDatabase(Context context) {
	      mDatabaseHelper = new LocationSqliteHelper(context);
	  }

	  /**
	   * Double-checked locking over the volatile field keeps this to one instance, and so one
	   * helper, even when first calls race; the context passed by any later call is ignored.
	   */
	  public static LocationDatabase getInstance(Context context) {
	    if(mSingletonInstance == null)
	      synchronized (LocationDatabase.class) {
	        if(mSingletonInstance == null)
	          mSingletonInstance = new LocationDatabase(context);
	      }
	    return mSingletonInstance;
	  }

	  public void open() {
	    // Example: two callers open(), the counter goes to 1 then 2, and the database is opened
	    // once; the first close() leaves 1 and it stays open, the second close() reaches 0 and
	    // closes it.
	    if (mOpenCounter.incrementAndGet() == 1) {
	      // Opening new database
	      mDatabase = mDatabaseHelper.getWritableDatabase();
	    }
	  }

	  public void insertGeoCoders(double lat, double lng, float accuracy, String addr) {
		  ContentValues contentValues = new ContentValues();
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_LAT, lat);
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_LNG, lng);
          contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_ACCURACY, accuracy);
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_ADDR, addr);
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_TIME, 123);
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_STATUS, LocationResolutionStatus.NOT_RESOLVED_GEOCODE.getValue());
		  mDatabase.insert(LocationSqliteHelper.TABLE_LOCATION,null,contentValues);
		  return;
	  }
	
	  public void insertWifi(String wifi) {
		  ContentValues contentValues = new ContentValues();
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_LAT, 0.0);
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_LNG, 0.0);
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_ACCURACY, 0.0);
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_ADDR, wifi);
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_STATUS, LocationResolutionStatus.NOT_RESOLVED_WIFI.getValue());
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_TIME, 123);
		  mDatabase.insert(LocationSqliteHelper.TABLE_LOCATION,null,contentValues);
		  return;	  
	  }
	  
	  /**
	   * A non-null addr is taken as a Wi-Fi scan string and stored with zero coordinates; a null
	   * addr stores the coordinates with an empty address, ready for geocoding.
	   */
	  public void insert(double lat, double lng, float accuracy, String addr) {
		  if(addr != null) {
			   insertWifi(addr);
		  } else {
			  insertGeoCoders(lat, lng, accuracy, "");
		  }
	  }

	  /**
	   * Returns up to limits rows awaiting geocoding, newest first by descending _id; the caller
	   * owns the cursor and must close it.
	   */
	  public Cursor getPendingGeoCords(int limits) {
		  return mDatabase.query(LocationSqliteHelper.TABLE_LOCATION, LocationSqliteHelper.LOCATION_COLUMNS,
		    		LocationSqliteHelper.COLUMN_LOCATION_STATUS + "=?",
		            new String[] {String.valueOf(LocationResolutionStatus.NOT_RESOLVED_GEOCODE.getValue())},null,null,
                     LocationSqliteHelper.COLUMN_ID + " DESC", String.valueOf(limits));
	  }

	    public void updateAddressForGeoCords(int index, String addr) {
		  ContentValues contentValues = new ContentValues();
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_ADDR, addr);
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_STATUS, LocationResolutionStatus.RESOLVED.getValue());
		  // The where clause matches on _id, so index must be the row's _id value, not a cursor
		  // position.
		  mDatabase.update(LocationSqliteHelper.TABLE_LOCATION, contentValues, LocationSqliteHelper.COLUMN_ID + "="+ index, null);
		  return;
	  }

	  public void updateGeoCordsForWifi(int index, double lat, double lng, float accuracy) {
		  ContentValues contentValues = new ContentValues();
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_LAT, lat);
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_LNG, lng);
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_ACCURACY, accuracy);
		  // Status moves to NOT_RESOLVED_GEOCODE rather than RESOLVED, so the row then appears in
		  // getPendingGeoCords; its address column still holds the scan string until the geocoded
		  // address overwrites it.
		  contentValues.put(LocationSqliteHelper.COLUMN_LOCATION_STATUS, LocationResolutionStatus.NOT_RESOLVED_GEOCODE.getValue());
		  mDatabase.update(LocationSqliteHelper.TABLE_LOCATION, contentValues, LocationSqliteHelper.COLUMN_ID + "="+ index, null);
		  return;
	  }
	  
	  /**
	   * Asks for at most one pending row and reports whether any exists, closing the cursor before
	   * returning.
	   */
	  public boolean isPendingGeoCords() {
		  boolean retVal = false;
		  Cursor cursor = getPendingGeoCords(1);
		  retVal = cursor.moveToFirst();
		  cursor.close();
		  return retVal;
	  }

	  public Cursor getPendingWifi(int limits) {
		  return mDatabase.query(LocationSqliteHelper.TABLE_LOCATION, LocationSqliteHelper.LOCATION_COLUMNS,
		    		LocationSqliteHelper.COLUMN_LOCATION_STATUS + "=" + LocationResolutionStatus.NOT_RESOLVED_WIFI.getValue(),
		            null,null,null, LocationSqliteHelper.COLUMN_ID + " DESC", String.valueOf(limits));		  
	  }
	  
	  public boolean isPendingWifi() {
		  boolean retVal = false;
		  Cursor cursor = getPendingWifi(1);
		  retVal = cursor.moveToFirst();
		  cursor.close();
		  return retVal;
	  }

	  public void close() {
	    if (mOpenCounter.decrementAndGet() == 0) {
	      // Closing database
	      mDatabase.close();
	    }
	  } 
}
