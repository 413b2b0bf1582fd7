/*
 * Keeps a one-table SQLite list of package names, each with an integer file flag. One shared
 * instance is built by create and fetched with getInstance. Every public method then works through
 * the DBGenericAdapter made in the constructor. That adapter receives this object as its observer,
 * and onCreate creates the table on the database it is handed. Callers add rows one at a time or
 * in a batch, read them all back as UploadData, delete one by name or all of them, and count them.
 */
package com.lantavia.scanner.katastif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.bd.android.shared.BDLogging;
import com.bd.android.shared.DBGenericAdapter;

import java.util.ArrayList;

/*
 *
 * Class for writing not-uploaded apps in sqlite database
 *
 */

public class DBKatastifAdapter implements DBGenericAdapter.DBObserver {

    //database fields
    private static final String TABLE_NOT_UPLOADED = "not_uploaded";
    /**
     * The column order ID, PKGNAME, ISFILE matters because getAllPackages reads the columns by
     * position, not by name.
     */
    private static final String KEY_ID = "ID";
    private static final String KEY_PKGNAME = "PKGNAME";
    private static final String KEY_ISFILE = "ISFILE";

    //database configuration variables
    private static final String DATABASE_NAME = "packages";
    /**
     * The version is passed to the generic adapter; onUpgrade has an empty body, so raising this
     * number alone alters no table.
     */
    private static final int DATABASE_VERSION = 1;

    //generic adapter
    private DBGenericAdapter mDBGenAdapter = null;

    /**
     * Null until create runs, so getInstance returns null if called before create.
     */
    private static DBKatastifAdapter mInstance = null;

    private DBKatastifAdapter(Context ctx) {
        mDBGenAdapter = new DBGenericAdapter(ctx, DATABASE_NAME, DATABASE_VERSION, this);
    }

    ///////////////////////////////////////
    //////////// Public methods ///////////
    ///////////////////////////////////////

    public static void create(Context ctx) {
        // Only the first call builds the instance; later calls keep the first context and database
        // and ignore the new context.
        if (mInstance == null) {
            mInstance = new DBKatastifAdapter(ctx);
        }
    }

    public static DBKatastifAdapter getInstance () {
        return mInstance;
    }

    /**
     * Add one not-uploaded package to table
     * @param pname - package name
     * @param isFile - flag is file or not
     */
    public void addPackage(String pname, int isFile) {
        if (mDBGenAdapter == null) return;
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_PKGNAME, pname);
        initialValues.put(KEY_ISFILE, isFile);
        mDBGenAdapter.insertRow(TABLE_NOT_UPLOADED, initialValues);
    }

    /**
     * Add package list to table
     * @param pkgnames - list of not-uploaded packages
     */
    public void addPackages(ArrayList<UploadData> pkgnames) {
        // A null list writes nothing, while an empty list still hands insertRows an empty row
        // list.
        if (mDBGenAdapter == null || pkgnames == null) return ;

        ContentValues initialValues = new ContentValues();
        ArrayList<ContentValues> values = new ArrayList<>(pkgnames.size());
        for (UploadData pkg : pkgnames) {
            // One ContentValues is reused as scratch space and each row gets its own copy; without
            // the copy every list entry would be the same object, holding the last package's
            // values.
            initialValues.clear();
            initialValues.put(KEY_PKGNAME, pkg.getPkgname());
            initialValues.put(KEY_ISFILE, pkg.getIsFile());
            values.add(new ContentValues(initialValues));
        }
        mDBGenAdapter.insertRows(TABLE_NOT_UPLOADED, values);
    }

    /**
     * Get all packages from db
     * @return list of not-uploaded packages
     */
    @Nullable
    public ArrayList<UploadData> getAllPackages() {
        if (mDBGenAdapter == null) {
            return null;
        }
        // SELECT * returns the columns in table order, so index 1 is PKGNAME and index 2 is
        // ISFILE.
        Cursor cursor = mDBGenAdapter.execRawQuery("SELECT  * FROM not_uploaded", null);
        if (cursor == null) {
            return null;
        }

        // An empty table gives an empty list; null is returned only when the adapter or the cursor
        // is missing.
        ArrayList<UploadData> pkgnames = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                pkgnames.add(new UploadData(cursor.getString(1), cursor.getInt(2)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return pkgnames;
    }

    /**
     * Delete one package from table
     * @param pname - package name
     */
    public void deletePackage(String pname) {
        if (mDBGenAdapter == null) {
            return ;
        }
        // sqlEscapeString quotes the name before it is joined into the WHERE clause, so O'x
        // becomes 'O''x'; String.valueOf turns a null name into the text "null". Since PKGNAME is
        // unique, at most one row matches.
        mDBGenAdapter.deleteRows(TABLE_NOT_UPLOADED, KEY_PKGNAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(pname)));
    }

    /**
     * Delete all packages from table
     */
    public void deletePackages() {
        if (mDBGenAdapter == null) {
            return ;
        }

        mDBGenAdapter.deleteTable(TABLE_NOT_UPLOADED);
    }

    /**
     * @return - number of packages in table
     */
    public int countPackages() {
        int count;
        String countQuery = "SELECT * FROM " + TABLE_NOT_UPLOADED;
        Cursor cursor = mDBGenAdapter.execRawQuery(countQuery, null);
        // The count is the number of rows the full select returns; a null cursor counts as zero.
        count = cursor != null ? cursor.getCount() : 0;
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    ///////////////////////////////////////
    ///// Private methods /////////////////
    ///////////////////////////////////////

    private void createNotUploadedTable(SQLiteDatabase db) {
        // The UNIQUE constraint makes SQLite reject a second row with the same package name, and
        // IF NOT EXISTS lets the statement run against an existing table without error.
        String not_uploaded_table = "CREATE TABLE IF NOT EXISTS " + TABLE_NOT_UPLOADED
                + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + KEY_PKGNAME + " TEXT unique,"
                + KEY_ISFILE + " INTEGER" + ")";
        try {
            db.execSQL(not_uploaded_table);
        } catch (SQLException e) {
            // A failed create is only logged, so onCreate still returns normally.
            BDLogging.Log_ERROR("SCAN SDK - DBHandler " + e.toString());
        }
    }

    ///////////////////////////////////////
    ////// Overrides ///////////////////////
    ///////////////////////////////////////

    @Override
    public void onCreate(SQLiteDatabase db) {
        createNotUploadedTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
