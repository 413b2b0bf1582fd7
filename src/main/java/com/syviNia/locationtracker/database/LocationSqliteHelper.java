package com.syviNia.locationtracker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.provider.BaseColumns;

import java.io.File;

/**
 * Creates and upgrades location_table in the app database named DATABASE_NAME.
 */
public class LocationSqliteHelper extends SQLiteOpenHelper {

    public interface LocationColumns {
        public static final String LOCATION_ID = "_id";
        public static final String LOCATION_TIME = "timestamp";
        public static final String LOCATION_STATUS = "status";
        public static final String LOCATION_LAT = "lat";
        public static final String LOCATION_LNG = "lng";
        public static final String LOCATION_ADDR = "addr";
        public static final String LOCATION_ACCURACY = "accuracy";
    }

    public interface Table {
        public static final String LOCATION = "location";
    }

    /**
     * This is the projection for LocationDatabase queries. Its names must match the column names
     * used in CREATE_TABLE_LOCATION.
     */
    public static final String[] LOCATION_COLUMNS = { 
    	"_id", 
    	"latitude", 
    	"longitude", 
    	"Status",
    	"timestamp",
    	"accuracy",
    	"address"
    	};
	
	public static final String DATABASE_NAME = "location_database.db";

	public static final String FOLDER_NAME = "location_tracking";

    public static final String DATABASE_PATH = Environment.getExternalStorageDirectory() +
                                               File.separator +FOLDER_NAME+ File.separator + DATABASE_NAME;

    /**
     *  Column name for column _id in table LOCATION
     */
    public static final String COLUMN_ID = BaseColumns._ID;

    /**
     *  Column name for column timestamp in table LOCATION
     */
    public static final String COLUMN_LOCATION_TIME =  "timestamp";
    /**
     *  Column name for column Status in table LOCATION
     */
    public static final String COLUMN_LOCATION_STATUS =  "Status";

    /**
     *  Column name for column latitude in table LOCATION
     */
    public static final String COLUMN_LOCATION_LAT =  "latitude";

    /**
     *  Column name for column longitude in table LOCATION
     */
    public static final String COLUMN_LOCATION_LNG =  "longitude";

    /**
     *  Column name for column address in table LOCATION
     */
    public static final String COLUMN_LOCATION_ADDR =  "address";

    /**
     *  Column name for column accuracy in table LOCATION
     */
    public static final String COLUMN_LOCATION_ACCURACY =  "accuracy";

    /**
     * Raising this runs onUpgrade, which drops the table along with every pending row.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     *  Table name for table LOCATION
     */
    public static final String TABLE_LOCATION= "location_table";

    /**
     * CREATE statement for the table LOCATION
     */
    public static final String CREATE_TABLE_LOCATION = "CREATE TABLE  " + TABLE_LOCATION + " (" + COLUMN_ID
            + " integer primary key autoincrement, " + COLUMN_LOCATION_LAT  + " DOUBLE," +
            COLUMN_LOCATION_LNG + " DOUBLE," + COLUMN_LOCATION_STATUS + " INT," + COLUMN_LOCATION_TIME + " LONG,"
            + COLUMN_LOCATION_ADDR + " TEXT, " + COLUMN_LOCATION_ACCURACY + " FLOAT " + ");";

	public LocationSqliteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Status holds LocationResolutionStatus codes. The address column holds either a wifi scan
	 * string or a resolved address, depending on the status.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_LOCATION);
	}

	/**
	 * No data is migrated: all rows are discarded and the table is recreated empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop old tables 
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATION);
		// Create new tables
		onCreate(db);
	}
	
}
