/*
 * Wraps one SQLite database file so callers can create, query and change tables by name without
 * handling connections. Schema creation and upgrades go to a DBObserver supplied at construction.
 * The open helper calls it the first time getWritableDatabase or getReadableDatabase opens a new
 * file or one of an older version. Every write runs in its own transaction, which commits only if
 * the statement returned without throwing. Errors are logged or dropped and never reach the
 * caller, so a failed write looks the same as a successful one.
 */
package com.bd.android.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public class DBGenericAdapter extends SQLiteOpenHelper {
    private static final String TAG = "DBGenericAdapter";
    /**
     * Without an observer, a new database gets no tables and version changes do nothing.
     */
    private DBObserver dbObserver = null;

    public DBGenericAdapter(Context context, final String dbname, final int version, DBObserver observer) {
        super(context, dbname, null, version);
        dbObserver = observer;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (dbObserver != null)
            dbObserver.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (dbObserver != null)
            dbObserver.onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Uses SQLite REPLACE, so a row that clashes on a unique or primary key is deleted and the new
     * one inserted.
     */
    public void replace(String tableName, ContentValues values) {
        SQLiteDatabase openedDatabase = null;
        try {
            openedDatabase = this.getWritableDatabase();
            openedDatabase.beginTransaction();
            openedDatabase.replace(tableName, null, values);
            // Reached only if nothing threw; endTransaction in finally then commits, and otherwise
            // it rolls back.
            openedDatabase.setTransactionSuccessful();
        } catch (SQLException e) {
            BDLogging.Log_ERROR("BDAndroidShared - DBGenericAdapter " + e.toString());
        } catch (IllegalStateException e) {
            BDLogging.Log_ERROR("BDAndroidShared - DBGenericAdapter " + e.toString());
        } finally {
            if (openedDatabase != null) {
                openedDatabase.endTransaction();
            }
        }
    }

    public void updateAll(String tableName, ContentValues values) {
        SQLiteDatabase openedDatabase = null;
        try {
            openedDatabase = this.getWritableDatabase();
            openedDatabase.beginTransaction();
            // A null where clause updates every row in the table.
            openedDatabase.update(tableName, values, null, null);
            openedDatabase.setTransactionSuccessful();
        } catch (SQLException e) {

        } catch (IllegalStateException e) {
            BDLogging.Log_ERROR("BDAndroidShared - DBGenericAdapter " + e.toString());
        } finally {
            if (openedDatabase != null) {
                openedDatabase.endTransaction();
            }
        }

    }

    public void insertRow(String tableName, ContentValues values) {
        SQLiteDatabase openedDatabase = null;
        try {
            openedDatabase = this.getWritableDatabase();
            openedDatabase.beginTransaction();
            // Unlike insert, insertOrThrow throws on a constraint failure, so the transaction is
            // rolled back and the error logged.
            openedDatabase.insertOrThrow(tableName, null, values);
            openedDatabase.setTransactionSuccessful();

        } catch (SQLException e) {
            BDLogging.Log_ERROR("BDAndroidShared - DBGenericAdapter " + e.toString());
        } catch (IllegalStateException e) {
            BDLogging.Log_ERROR("BDAndroidShared - DBGenericAdapter " + e.toString());
        } finally {
            if (openedDatabase != null) {
                openedDatabase.endTransaction();
            }
        }
    }

    public void insertRows(String tableName, ArrayList<ContentValues> values) {
        SQLiteDatabase openedDatabase = null;
        try {
            openedDatabase = this.getWritableDatabase();
            // One transaction covers the whole list: if any row fails, none of the rows are kept.
            openedDatabase.beginTransaction();
            for (ContentValues v : values) {
                openedDatabase.insertOrThrow(tableName, null, v);
            }
            openedDatabase.setTransactionSuccessful();

        } catch (SQLException e) {
            BDLogging.Log_ERROR("BDAndroidShared - DBGenericAdapter " + e.toString());
        } catch (IllegalStateException e) {
            BDLogging.Log_ERROR("BDAndroidShared - DBGenericAdapter " + e.toString());
        } finally {
            if (openedDatabase != null) {
                openedDatabase.endTransaction();
            }
        }
    }

    public void deleteTable(String tableName) {
        SQLiteDatabase openedDatabase = null;
        try {
            openedDatabase = this.getWritableDatabase();
            openedDatabase.beginTransaction();
            // Removes all rows but keeps the table itself.
            openedDatabase.delete(tableName, null, null);
            openedDatabase.setTransactionSuccessful();
        } catch (SQLiteException e) {
        } finally {
            if (openedDatabase != null) {
                openedDatabase.endTransaction();
            }
        }
    }

    public void deleteRows(String tableName, String where) {
        SQLiteDatabase openedDatabase = null;
        try {
            openedDatabase = this.getWritableDatabase();
            openedDatabase.beginTransaction();
            // The where clause is used as given with no bound arguments; null deletes every row.
            openedDatabase.delete(tableName, where, null);
            openedDatabase.setTransactionSuccessful();
        } catch (SQLiteException e) {
        } finally {
            if (openedDatabase != null) {
                openedDatabase.endTransaction();
            }
        }
    }

    public Cursor execQuery(String table, String[] columns,
                            String selection, String[] selectionArgs,
                            String groupBy, String having, String orderBy) {
        Cursor c = null;
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            c = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        } catch (SQLiteException e) {
        }
        // Null when the query throws an SQLiteException; otherwise the caller owns the cursor and
        // must close it.
        return c;
    }

    @Nullable
    public Cursor execRawQuery(String sql, String[] selectionArgs) {
        Cursor c = null;
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            c = database.rawQuery(sql, selectionArgs);
        } catch (SQLiteException e) {
        }
        // Same contract as execQuery: null on failure, and the caller closes the cursor.
        return c;
    }

    // args: table name followed by (column name, column type) pairs
    public String generateSQLQueryCreateTable(ArrayList<String> args) {

        if (args != null && args.size() > 1) {
            String aux = "CREATE TABLE IF NOT EXISTS " + args.get(0) + " ( ";

            // Steps two at a time over name/type pairs and stops before the last index, so an
            // unpaired trailing name is ignored. For example, [t, id, INTEGER, name, TEXT] gives
            // "CREATE TABLE IF NOT EXISTS t ( id INTEGER , name TEXT);".
            for (int i = 1; i < args.size() - 1; i = i + 2) {
                if (i != 1) {
                    aux = aux + " , ";
                }
                aux = aux + args.get(i) + " " + args.get(i + 1);
            }
            aux = aux + ");";

            return aux;
        }
        // Null unless there is a table name plus at least one more entry.
        return null;
    }

    public interface DBObserver {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }
}
