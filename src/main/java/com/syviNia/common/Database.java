/*
 * Stores and queries the app's filter rules, filter log, website lists, categories, folder paths
 * and a domain-to-category cache in one SQLite database reached through a private
 * SQLiteOpenHelper. The constructor only builds the helper. open() must run before any other
 * method, because every table access goes through the db field it sets, and close() releases it.
 * The SMS, call and combined-rule inserts first run exact-match lookups (typeSmsAlreadyExists,
 * typeCallExists, typeBothExists) and write only when none matches. The *EntryPresent and
 * CheckSms* methods match incoming numbers and texts with LIKE patterns, and the cursor getters
 * hand their cursor to the caller, who must close it.
 */
package com.syviNia.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public class Database {
	/**
	 * Name of the database file given to the helper. CACHE_DATABASE below is a table inside this
	 * file, like the other names here.
	 */
	private static final String DATABASE_NAME = "escan_database";
	private static final String MAIN_TABLE = "common_table";
	private static final String FILTERLOG_TABLE = "filterlog_table";
	private static final String WEBSITE_TABLE = "website_table";
	private static final String CATEGORY_TABLE = "category_table";
	private static final String FOLDER_TABLE = "folder_table";
	private static final String CACHE_DATABASE = "cache_database";
	private static final String BLOCK_WEBSITE_TABLE = "block_website_table";
	
	
	public static final String KEY_ID = "_id";
	public static final String KEY_NUMBER = "_number";
	public static final String KEY_FILTER_TYPE = "filter_type";
	public static final String KEY_LIST_TYPE = "list_type";		// use WHITELIST/BLACKLIST
	public static final String KEY_FORBIDDEN_TEXT = "forbidden_text";
	public static final String KEY_TIME = "time";
	public static final String KEY_WEBSITE_DOMAIN = "websiteDomain";
	public static final String KEY_WEBSITE_NAME = "websiteName";
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_CATEGORY_NAME = "category_name";
	public static final String KEY_CATEGORY_DISC = "category_disp";
	public static final String KEY_CATEGORY_STATUS = "category_status";
	public static final String KEY_FOLDER_PATH = "folder_path";
	public static final String KEY_FOLDER_NAME = "folder_name";
	public static final String KEY_LAST_FETCHED_TIME = "lastFetchedTime";
	
	/**
	 * Values of the filter type column in the rule and log tables. insertTypeBoth also writes
	 * BOTH, declared below, into this column.
	 */
	public static final int CALL = 1;
	public static final int SMS = 0;
	
	/**
	 * Values of the list type column. BOTH sits in this block, but the shown code uses it only as
	 * a filter type, in insertTypeBoth, BothEntryPresent and typeBothExists.
	 */
	public static final int WHITELIST = 0;
	public static final int BLACKLIST = 1;
	public static final int BOTH = 2;
	
	/**
	 * Returned by getCategoryName when no row has the id or the query fails.
	 */
	public static final String UNKNOWN = "UNKNOWN";
	
	/**
	 * Result codes of the lookup and insert methods. INSERTED_SUCCESSFULLY and IS_NOT_PRESENT are
	 * both 0, so a caller can tell them apart only by which method it called; changeRow, for
	 * instance, returns 0 after it updates.
	 */
	public final static int INSERTED_SUCCESSFULLY 	= 0;
	public final static int IS_PRESENT_IN_WHITELIST = 1;
	public final static int IS_PRESENT_IN_BLACKLIST = 2;
	
	public final static int IS_NOT_PRESENT 			= 0;
	/**
	 * Returned only by getCategoryId, for a cache miss or a failed query.
	 */
	public final static int NOT_FOUND				= -1;

	/**
	 * 3, so it differs from every present or absent code above.
	 */
	public final static int ERROR 					= 3;
	
	/**
	 * Stored in place of an empty number or an empty forbidden text, so an SMS rule missing either
	 * one can still be found by equality and by LIKE.
	 */
	public final static String ANY					= "$any$";
	
	private static final String TAG					= "smsncallFilter_database";
	
	/**
	 * Null until open() runs.
	 */
	private SQLiteDatabase db;
	/**
	 * Created in the constructor through onCreate(Context); the database file is opened or created
	 * only when open() asks it for a database.
	 */
	private database_helper database_helper;
	/**
	 * Used for logging here and by the helper's constructor and callbacks.
	 */
	private Context ctx;
	
 	/**
 	 * ctx is assigned before onCreate because the helper's constructor logs with this outer field.
 	 * No database is opened yet, so open() must follow.
 	 */
 	public Database(Context ctx) {
 		Log.v(TAG, "constrcutor smsncallFilter_database over");
 		this.ctx = ctx;
 		onCreate(ctx);
	}
	
	/**
	 * There is no duplicate check, so the same url can be stored twice. Success returns 1, not
	 * INSERTED_SUCCESSFULLY.
	 */
	public int addWebsite(String url){
		WriteLogToFile.write_general_log("Database - add website", ctx);
		
		ContentValues values = new ContentValues();
		values.put(KEY_WEBSITE_NAME, url);		
		if( db.insert(WEBSITE_TABLE, null, values) == -1 ) {
			return ERROR;
		}
		else {
			return 1;
		}
	}
	
  	
		/**
		 * Looks up combined rules whose stored number ends the given number, and reports the list
		 * of the first match.
		 */
		public int BothEntryPresent(String _number){
		WriteLogToFile.write_general_log("Database - both entry", ctx);
		
		int result ;
		try {
				String mStr = "*" + _number;
				// The argument is "*" followed by the number, and the pattern is "%" followed by
				// the stored number, so a row matches when the argument ends with its number. For
				// example, stored 12345 matches incoming 9912345, because "*9912345" LIKE
				// "%12345".
				Cursor c = db.query(MAIN_TABLE, new String[] {KEY_NUMBER, KEY_LIST_TYPE} , " ? like '%'||" + KEY_NUMBER + " and " + " " + KEY_FILTER_TYPE + "=?", new String[] { mStr, String.valueOf(BOTH)} , null, null, null);
				if (c.getCount() == 0) {
					result =  IS_NOT_PRESENT;
				}
				else {
					// Only the first matching row decides. The query has no ORDER BY, so if a
					// number matches both a whitelist rule and a blacklist rule, which one comes
					// first is up to SQLite.
					c.moveToFirst();
					
					int list = c.getInt(c.getColumnIndexOrThrow(KEY_LIST_TYPE));
					
					if (list == BLACKLIST) {
						result = IS_PRESENT_IN_BLACKLIST;					
					}
					else {
						result = IS_PRESENT_IN_WHITELIST;
					}
				}
				c.close();
			} catch (SQLiteException e) {
				Log.e(TAG, e.getMessage());
				
				result = ERROR;
			}
			return result;
	}
   
	/**
	 * Uses the same suffix match as BothEntryPresent, but only for rules whose filter type is
	 * CALL; combined rules are not checked here.
	 */
	public int callEntryPresent(String _number){
		int result ;
		try {
				String mStr = "*" + _number;
				Cursor c = db.query(MAIN_TABLE, new String[] {KEY_NUMBER, KEY_LIST_TYPE} , " ? like '%'||" + KEY_NUMBER + " and " + " " + KEY_FILTER_TYPE + "=?", new String[] { mStr, String.valueOf(CALL)} , null, null, null);
				if (c.getCount() == 0) {
					result =  IS_NOT_PRESENT;
				}
				else {
					c.moveToFirst();
					
					int list = c.getInt(c.getColumnIndexOrThrow(KEY_LIST_TYPE));
					
					if (list == BLACKLIST) {
						result = IS_PRESENT_IN_BLACKLIST;					
					}
					else {
						result = IS_PRESENT_IN_WHITELIST;
					}
				}
				c.close();
			} catch (SQLiteException e) {
				Log.e(TAG, e.getMessage());
				
				result = ERROR;
			}
			return result;
	}
	
	/**
	 * Applies edited values to rule row rowNum after a duplicate check chosen by filter type.
	 * values must hold the filter type, the number and a forbidden text, because the text is
	 * trimmed whatever the filter type. The check also sees row rowNum itself, so saving a row
	 * with its number (and, for SMS, its text) unchanged finds that row, returns its list code and
	 * writes nothing.
	 */
	public int changeRow(long rowNum, ContentValues values){
 	
	 		// This starts at ERROR. A filter type other than SMS, CALL or
	 		// BOTH therefore returns ERROR and nothing is written.
	 		int result = ERROR;
			
			try{
				if(values.getAsInteger(KEY_FILTER_TYPE)==SMS){
					// A blank number is stored as ANY, as insertTypeSMS stores it.
					if(values.getAsString(KEY_NUMBER).trim().equals(""))
						values.put(KEY_NUMBER, ANY);
					result=typeSmsAlreadyExists(values.getAsString(KEY_NUMBER) , values.getAsString(KEY_FORBIDDEN_TEXT) );
				}
			    else if(values.getAsInteger(KEY_FILTER_TYPE)==CALL){
			    	result=typeCallExists(values.getAsString(KEY_NUMBER));
			    		     }
			    else if(values.getAsInteger(KEY_FILTER_TYPE)==BOTH){
			    	result=typeBothExists(values.getAsString(KEY_NUMBER));
			    }
				
				// The text is stored trimmed and an empty text as ANY. typeSmsAlreadyExists does the same,
				// so the duplicate check above and the stored value agree.
				values.put(KEY_FORBIDDEN_TEXT, values.getAsString(KEY_FORBIDDEN_TEXT).trim());
				if(values.getAsString(KEY_FORBIDDEN_TEXT).equals(""))
			    	{
			    	values.put(KEY_FORBIDDEN_TEXT,ANY);
			    	}
				
					// The row is only updated when no matching rule already
					// exists.
					if(result==IS_NOT_PRESENT)
					db.update(MAIN_TABLE,values, KEY_ID +"=?",new String[] { String.valueOf(rowNum) });
					
					
			}catch (SQLiteException e) {
				Log.e(TAG, e.getMessage());
				result = ERROR;
			}
			return result;
	}
	
	/**
	 * True when at least one category row has this id. The id column is not unique, so the count
	 * can exceed one. Exceptions from the query reach the caller.
	 */
	public Boolean checkCategoryId(int categoryId) {
		int valuesReturned = 0;
		
		Cursor cur = db.query(CATEGORY_TABLE, null, 
							  KEY_CATEGORY_ID + " = ? ", new String[] {String.valueOf(categoryId)},
							  null, null, null
							);
		valuesReturned = cur.getCount();
		cur.close();
		
		if (valuesReturned == 0) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * Finds number-only SMS rules, whose forbidden text is ANY, with the same ends-with match on
	 * the number. The number is passed without the "*" prefix the other suffix lookups add.
	 */
	public int CheckSmsInAny(String _number) {
		WriteLogToFile.write_general_log("Database - CheckSmsInAny", ctx);
		
		try {
				Cursor c = db.query(MAIN_TABLE, new String[] {KEY_NUMBER, KEY_LIST_TYPE} , " ? like '%'||" + KEY_NUMBER + " and " + " " + KEY_FILTER_TYPE + "=? and " + KEY_FORBIDDEN_TEXT +"=?", new String[] { _number, String.valueOf(SMS) , ANY} , null, null, null);
				int result;
				
				if (c.getCount() == 0) {
					result =  IS_NOT_PRESENT;
				}
				else {
					c.moveToFirst();
					int list = c.getInt(c.getColumnIndexOrThrow(KEY_LIST_TYPE));
				
					if (list == BLACKLIST) {
						result = IS_PRESENT_IN_BLACKLIST;					
					}
					else {
						result = IS_PRESENT_IN_WHITELIST;
					}
				}
				
				c.close();
				return result;
			} catch (SQLiteException e) {
				Log.e(TAG, e.getMessage()+"dkjfskdjfklds");
				return ERROR;
			}
	}
	
	/**
	 * A rule matches when its stored number ends the sender's number (with the "*" prefix as in
	 * BothEntryPresent) and the message text contains its forbidden text. For example, a rule with
	 * number 12345 and text "win" matches sender 9912345 with the text "you win now".
	 */
	public int CheckSmsInTextFilters(String _number , String smsText){
		WriteLogToFile.write_general_log("Database - CheckSmsInTextFilters", ctx);
		
		try {
				String mStr = "*" + _number;
				// An empty text becomes ANY, which contains ANY, so it then matches rules whose
				// text is ANY. The text is not trimmed here, so a text of only spaces stays as it
				// is.
				if(smsText.equals(""))
					smsText=ANY;
				Cursor c = db.query(MAIN_TABLE, new String[] {KEY_NUMBER, KEY_LIST_TYPE} , " ? like '%'||" + KEY_NUMBER + " and " + " " + 
						KEY_FILTER_TYPE + "=? and ? like '%'||" + KEY_FORBIDDEN_TEXT +"||'%'", new String[] { mStr, String.valueOf(SMS), smsText } , null, null, null);

				int result;
				
				if (c.getCount() == 0) {
					result =  IS_NOT_PRESENT;
				}
				else {
					c.moveToFirst();
					int list = c.getInt(c.getColumnIndexOrThrow(KEY_LIST_TYPE));
				
					if (list == BLACKLIST) {
						result = IS_PRESENT_IN_BLACKLIST;					
					}
					else {
						result = IS_PRESENT_IN_WHITELIST;
					}
				}
				
				c.close();
				return result;
			} catch (SQLiteException e) {
				Log.e(TAG, e.getMessage()+"dkjfskdjfklds");
				return ERROR;
			}
	}
	
	/**
	 * Checks only rules stored for any number (number column equal to ANY) and matches when the
	 * trimmed message contains the rule's forbidden text. A rule added by insertTypeSMS with a
	 * blank number and the text "win" is found for "big win today".
	 */
	public int checkSmsTextInAny(String smsText) {
		WriteLogToFile.write_general_log("Database - checkSmsTextInAny", ctx);
		
		int result = ERROR;
		try {
			Cursor cur ;
			cur = db.query(MAIN_TABLE, new String[]{KEY_NUMBER , KEY_LIST_TYPE} , KEY_NUMBER +" = ? and "+ KEY_FILTER_TYPE +"=? and ? like '%'||"+KEY_FORBIDDEN_TEXT+"||'%'", new String[] {ANY , String.valueOf(SMS), smsText.trim()}, null, null, null);
			if (cur.getCount()  == 0) {				
				result = IS_NOT_PRESENT;
			} 
			else {
				 cur.moveToFirst();
				int type = cur.getInt( cur.getColumnIndexOrThrow(KEY_LIST_TYPE) );				
				
				if (type == BLACKLIST) {
					result = IS_PRESENT_IN_BLACKLIST;
				}
				else {
					result = IS_PRESENT_IN_WHITELIST;
				}
			}
			
			cur.close();
			
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			result = ERROR;
		}
		return result;
	}

	
	/**
	 * Exact match on the stored name. SQLite "=" compares text case-sensitively by default, and
	 * exceptions from the query reach the caller.
	 */
	public boolean checkWebsite(String host){
		WriteLogToFile.write_general_log("Database - checkWebsite", ctx);
		
		int valuesReturned = 0;
		
		Cursor cur = db.query(WEBSITE_TABLE, null, 
							  KEY_WEBSITE_NAME + " = ?", new String[] {host},
							  null, null, null
							);
		valuesReturned = cur.getCount();
		cur.close();
		
		if (valuesReturned == 0) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public boolean checkWebsiteWildCard(String host){
		
		Cursor cur = db.query(WEBSITE_TABLE, new String[] { KEY_WEBSITE_NAME }, 
							  "? like " +KEY_WEBSITE_NAME, new String[] { host },
							  null, null, null
							);
		
		int count = cur.getCount();
		cur.close();
		if(count>0)
		{
			return true;
		}
		else{
		return false;
		}
	}
	
	/**
	 * 3 * 24 * 60 * 60 * 1000 is 259,200,000 ms, three days, which still fits in an int before it
	 * is subtracted from the long clock. getCategoryId refreshes an entry's time on each hit, so
	 * only entries not read for three days are removed.
	 */
	public void clearUnusedCache() {
		db.delete(CACHE_DATABASE, KEY_LAST_FETCHED_TIME + "<?" , new String[] { String.valueOf(System.currentTimeMillis() - (3 * 24 * 60 * 60 * 1000)) });
	}
	
	public void close() {
		try {
			db.close();
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Removes every category row; exceptions reach the caller.
	 */
	public void deleteAllCategories() {
		WriteLogToFile.write_general_log("Database - deleteAllCategories", ctx);
		
		db.delete(CATEGORY_TABLE, null, null);
	}
		
	/**
	 * Removes every blacklist rule, whatever its filter type: SMS, CALL and BOTH alike.
	 */
	public void deleteBlacklist(){
		WriteLogToFile.write_general_log("Database - deleteBlacklist", ctx);
		
	    	try{
	   	    	db.delete(MAIN_TABLE, KEY_LIST_TYPE +"=?",new String[] { String.valueOf(BLACKLIST) });
		    }catch (SQLiteException e) {
				Log.e(TAG, e.getMessage());
			}
	}
	
	public void deleteFilterLog() {
		WriteLogToFile.write_general_log("Database - deleteFilterLog", ctx);
		try{
			db.delete(FILTERLOG_TABLE, null, null);
		}catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Drops the table itself, not just its rows; deleteFolderTableAll empties it instead.
	 * Afterwards the folder methods throw until the table exists again, and only the helper's
	 * onCreate and the version-2 upgrade step create it.
	 */
	public void deleteFolderTable()
    {
		db.execSQL("Drop Table if exists "+FOLDER_TABLE);
	}
	
	public void deleteFolderTableAll() {
		db.delete(FOLDER_TABLE, null, null);
	}

	public void deleteFolderTableItems(long rowId) 
	{    	
		try
		{
			db.delete(FOLDER_TABLE, KEY_ID + " = ? ", new String[] {String.valueOf(rowId)});
		}
		catch(SQLiteException e) 
		{	
			Log.e(TAG, e.getMessage());
		}
	}
			
	/**
	 * Deletes one rule by its _id; SQLite errors are only logged.
	 */
	public void deleteRow(long rowNum)
	{
		try{
			db.delete(MAIN_TABLE, KEY_ID+"=?",new String[] { String.valueOf(rowNum) });
		} catch(SQLiteException e) {	
			Log.e(TAG, e.getMessage());
		}
	}

	public void deleteWebsiteRow(long rowNum)
	{
		WriteLogToFile.write_general_log("Database - deleteWebsiteRow", ctx);
		
		try{
			db.delete(WEBSITE_TABLE, KEY_ID+"=?",new String[] { String.valueOf(rowNum) });	
		} catch (SQLiteException e) 
		{	
			Log.e(TAG, e.getMessage());
		}
	}

	public void deleteWebsiteTableItems() 
	{
		WriteLogToFile.write_general_log("Database - deleteWebsiteTableItems", ctx);
		
    	try
		{
	    	db.delete(WEBSITE_TABLE, null, null);
		} catch (SQLiteException e) 
		{	
			Log.e(TAG, e.getMessage());
		}
	}
	
	public void deleteWhitelist(){
		WriteLogToFile.write_general_log("Database - deleteWhitelist", ctx);
		
    	try{
   	    	db.delete(MAIN_TABLE, KEY_LIST_TYPE +"=?",new String[] { String.valueOf(WHITELIST) });
	    }catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	@Override
	public boolean equals(Object o) {		
		return super.equals(o);
	}

	@Override
	protected void finalize() throws Throwable {		
		super.finalize();
	}
			  
	/**
	 * Returns null if the query throws; otherwise the caller owns the cursor and must close it.
	 */
	public Cursor getBlacklistCursor(){
		WriteLogToFile.write_general_log("Database - getBlacklistCursor", ctx);
		
		Cursor cur = null;
		
		try {
			cur =  db.query(MAIN_TABLE, null, KEY_LIST_TYPE  + "=?" , new String[] {String.valueOf(BLACKLIST)}, null, null, null);
		}
		catch(SQLiteException e) {
			Log.e(TAG, e.getMessage());			
		}
		
		return cur;
	}

	/**
	 * Returns the cached category id for a domain, NOT_FOUND on a miss or error. If several rows
	 * share the domain, the first one read wins.
	 */
	public int getCategoryId(String websiteDomain) {
		int result = 0;
		
		try {
			Cursor cur = db.query(CACHE_DATABASE, null, KEY_WEBSITE_DOMAIN + "=?", new String[] {websiteDomain.trim()}, null, null, null);
			
			if (cur.getCount() == 0) {
				cur.close();
				return NOT_FOUND;
			}
			else {
				cur.moveToFirst();
				result = cur.getInt(cur.getColumnIndexOrThrow(KEY_CATEGORY_ID));
				
				// Refreshes the fetch time on every hit, so clearUnusedCache keeps entries that
				// are still being read.
				updateCacheTime(websiteDomain);
				
				cur.close();
			}
		} catch(SQLiteException e) {
			Log.v(TAG, e.getMessage());
			result = NOT_FOUND;
		}
		
		return result;
	}

	/**
	 * Returns the name of the first category row with this id, or UNKNOWN.
	 */
	public String getCategoryName(int categoryId)
	{
		String result = UNKNOWN;
		
		try 
		{
			Cursor cur = db.query(CATEGORY_TABLE, null, KEY_CATEGORY_ID + "=?", 
					new String[] {String.valueOf(categoryId)}, null, null, null);

			if (cur.getCount() == 0) {
				cur.close();
				result = UNKNOWN;
			}
			else {
				cur.moveToFirst();
				result = cur.getString(cur.getColumnIndexOrThrow(KEY_CATEGORY_NAME));
				
				cur.close();
			}
		} catch(SQLiteException e) 
		{
			Log.v(TAG, e.getMessage());
			result = UNKNOWN;
		}
		
		return result;
	}
	
	/**
	 * Status is written as a Boolean, which SQLite stores as 1 or 0 and getString returns as "1"
	 * or "0". Any other stored value gives null. The id must exist, because moveToFirst is not
	 * checked and reading from an empty cursor throws.
	 */
	public Boolean getCategoryStatus(int id)
	{
		WriteLogToFile.write_general_log("Database - getCategoryStatus", ctx);
		
		Boolean result = null;
		
		Cursor cur = db.query(CATEGORY_TABLE, new String[] { KEY_CATEGORY_ID, KEY_CATEGORY_STATUS }, KEY_CATEGORY_ID+" = ? ", new String[] {String.valueOf(id)}, null, null, null);
		cur.moveToFirst();
		String mStr = cur.getString(cur.getColumnIndex(KEY_CATEGORY_STATUS));
				
		if (mStr.equals("1")) {
			result = true;
		}
		else if (mStr.equals("0")) {
			result = false;
		}
		
		cur.close();
		
		return result;
	}
	
	/**
	 * All categories, sorted by name in ascending order.
	 */
	public Cursor getCategoryTableCursor() {
		Cursor cur;
		cur = db.query(CATEGORY_TABLE, null, null, null, null, null, KEY_CATEGORY_NAME+ " ASC");
		return cur;
	}
	
	/**
	 * Call entries only, newest first; null if the query throws.
	 */
	public Cursor getFilterCallLogCursor(){
		WriteLogToFile.write_general_log("Database - getFilterCallLogCursor", ctx);
		
		Cursor cur = null;
		
		try
		{
			cur =  db.query(FILTERLOG_TABLE, null, KEY_FILTER_TYPE + "=?", new String[] { String.valueOf(CALL) }, null, null, KEY_TIME +" DESC");			
		} catch(SQLiteException e) {	
			Log.v(TAG, e.getMessage());
		}
		
		return cur;
	}
	
	/**
	 * SMS and call entries together, newest first; null if the query throws.
	 */
	public Cursor getFilterlogCursor() {
		Cursor cur = null;
		
		try
		{
			cur =  db.query(FILTERLOG_TABLE, null, null, null, null, null, KEY_TIME +" DESC");
		}catch(SQLiteException e) {	
			Log.v(TAG, e.getMessage());
		}
		
		return cur;
	}
	
	public Cursor getFilterSMSlogCursor(){
		Cursor cur = null;
		
		try {
			cur = db.query(FILTERLOG_TABLE, null, KEY_FILTER_TYPE + "=?", new String[] { String.valueOf(SMS) }, null, null, KEY_TIME +" DESC");			
		}catch(SQLiteException e) {	
			Log.v(TAG, e.getMessage());
		}
		
		return cur;
	}
		
	/**
	 * Exceptions from the query reach the caller, for instance after deleteFolderTable.
	 */
	public Cursor getFolderTableCursor() {
		Cursor cur = db.query(FOLDER_TABLE, null, null, null, null, null, null);
		return cur;
	}
	
	/**
	 * At most one row, since _id is the primary key; null if the query throws.
	 */
	public Cursor getRowFromId(long rowId) {
		Cursor c = null;
		try
		{
			c = db.query(MAIN_TABLE, null, KEY_ID +"=?" , new String[] {String.valueOf(rowId)}, null, null, null);
		}
		catch(SQLiteException e) 
		{	
			Log.e(TAG, e.getMessage());
		}
		
		return c;
	}
	
	/**
	 * Only the name column is returned.
	 */
	public Cursor getWebsite(long rowNum){
		WriteLogToFile.write_general_log("Database - getWebsite", ctx);
		
		Cursor cur = db.query(WEBSITE_TABLE, new String[] { KEY_WEBSITE_NAME }, KEY_ID+"=?", new String[] {String.valueOf(rowNum)}, null, null, null);
		return cur;
	}
	
	public Cursor getWebsiteTableCursor() {
		Cursor cur = db.query(WEBSITE_TABLE, null, null, null, null, null, null);
		return cur;
	}
			
	public Cursor getWhitelistCursor(){
		Cursor cur = null;
		
		try {
			cur = db.query(MAIN_TABLE, null, KEY_LIST_TYPE + "=?", new String[] { String.valueOf(WHITELIST) }, null, null, null);
		} catch(SQLiteException e) {	
			Log.e(TAG, e.getMessage());
		}
		
		return cur;
	}
	
	@Override
	public int hashCode() {		
		return super.hashCode();
	}
	
	/**
	 * There is no duplicate check, and the host is stored as given, while getCategoryId and
	 * updateCacheTime trim the domain they search for, so host must already be trimmed to be
	 * found.
	 */
	public void insertCacheEntry(String host, int categoryId) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_WEBSITE_DOMAIN, host);
		cv.put(KEY_CATEGORY_ID, categoryId);
		cv.put(KEY_LAST_FETCHED_TIME, System.currentTimeMillis());
		
		db.insert(CACHE_DATABASE, null, cv);
	}
	
	/**
	 * Stores the category with status false.
	 */
	public void insertCategory(int catArrayIterator, String catName, String catDisp) {
		WriteLogToFile.write_general_log("Database - insertCategory", ctx);
		
		insertCategory(catArrayIterator, catName, catDisp, false);
	}

	/**
	 * The Boolean status goes in as 1 or 0, which getCategoryStatus reads back.
	 */
	public void insertCategory(int catArrayIterator, String catName, String catDisp, boolean catStatus){
		ContentValues cv = new ContentValues();
		
		cv.put(KEY_CATEGORY_ID, catArrayIterator);
		cv.put(KEY_CATEGORY_NAME, catName);
		cv.put(KEY_CATEGORY_DISC, catDisp);
		cv.put(KEY_CATEGORY_STATUS, catStatus);
		
		db.insert(CATEGORY_TABLE, null, cv);
	}
	
	/**
	 * Records a filtered number with the current time in epoch milliseconds. Any exception is
	 * caught and logged, so a failed insert is silent.
	 */
	public void insertIntoFilterLog(String _number,int typeofentry) {
		try
		{
			WriteLogToFile.write_general_log("Database - insertIntoFilterLog", ctx);
			
			ContentValues values = new ContentValues();
			values.put(KEY_NUMBER, _number);
			values.put(KEY_FILTER_TYPE, typeofentry);
			values.put(KEY_TIME, new Date().getTime());
			db.insert(FILTERLOG_TABLE, null, values);
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
			
	/**
	 * The path is stored as given, with no duplicate check; IsFolderPresentInFolderTable uses it
	 * as a prefix.
	 */
	public void insertIntoFolderTable(String path) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_FOLDER_PATH, path);
		db.insert(FOLDER_TABLE, null, cv); 
	}
	
	/**
	 * Adds a rule for both SMS and calls unless the exact number already has a call rule, a
	 * number-only SMS rule or a combined rule, checked in that order. The first code that is not
	 * IS_NOT_PRESENT is returned, ERROR included. For example, a number with a CALL blacklist rule
	 * returns IS_PRESENT_IN_BLACKLIST and nothing is inserted.
	 */
	public int insertTypeBoth(String _number , int list_type){
		int result ;
		try {
			WriteLogToFile.write_general_log("Database - insertTypeBoth", ctx);
			
			result = typeCallExists(_number);

			// The empty text becomes ANY inside typeSmsAlreadyExists, so only SMS rules without a
			// forbidden text block the insert. The result is used only when no call rule was
			// found.
			int sms_result = typeSmsAlreadyExists( _number, "" );
			
			if (result == IS_NOT_PRESENT) {
				if (sms_result != IS_NOT_PRESENT) {
					result = sms_result;
				}
				else {
					result = typeBothExists(_number);
					if (result == IS_NOT_PRESENT) {
						ContentValues values = new ContentValues();
						values.put(KEY_NUMBER, _number);
						values.put(KEY_LIST_TYPE, list_type);
						values.put(KEY_FILTER_TYPE, BOTH);		
						db.insert(MAIN_TABLE, null, values);
						result = INSERTED_SUCCESSFULLY;
					}
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			result = ERROR;
		}
				
		return result;
	}
	
				
	/**
	 * Adds a call rule unless the exact number already has a call rule or a combined rule. SMS
	 * rules for the same number do not block it, and the forbidden text column stays NULL.
	 */
	public int insertTypeCAll(String _number , int list_type){
		
		int result;			
			
		try {
			
	 		WriteLogToFile.write_general_log("Database - insertTypeCAll", ctx);
	 		
	 		result = typeCallExists(_number);
		
			if (result == IS_NOT_PRESENT) {
				result = typeBothExists(_number);
				if (result == IS_NOT_PRESENT) {
					ContentValues values = new ContentValues();
					values.put(KEY_NUMBER, _number);
					values.put(KEY_LIST_TYPE, list_type);
					values.put(KEY_FILTER_TYPE, CALL);
					db.insert(MAIN_TABLE, null, values);
					result = INSERTED_SUCCESSFULLY;
				}
			}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			result = ERROR;
		}
		
		return result;
	}
	
	/**
	 * Adds an SMS rule with no forbidden text; it is stored as ANY.
	 */
	public int insertTypeSMS(String _number , int list_type) {
		return insertTypeSMS(_number, list_type, "");
	}
	
	/**
	 * A blank number becomes ANY, and the text is trimmed before the duplicate check and the
	 * insert, so both see the stored form. For example, (" ", BLACKLIST, " win ") checks and
	 * stores number ANY, text "win" and filter SMS, which checkSmsTextInAny then finds for any
	 * message containing "win".
	 */
	public int insertTypeSMS(String _number , int list_type, String forbiddenText){
		int result ;
 		try {
 			if(_number.trim().equals("")){
			_number=ANY;
 			}
 			forbiddenText = forbiddenText.trim();
	 		result = typeSmsAlreadyExists( _number, forbiddenText );
	 		if (result == IS_NOT_PRESENT) {
				result = typeBothExists(_number);
				if (result == IS_NOT_PRESENT) {	
					ContentValues values = new ContentValues();
					values.put(KEY_NUMBER, _number);
					values.put(KEY_LIST_TYPE, list_type);
					if(forbiddenText.equals(""))
					values.put(KEY_FORBIDDEN_TEXT, ANY);
						else
					values.put(KEY_FORBIDDEN_TEXT, forbiddenText);
					values.put(KEY_FILTER_TYPE, SMS);
					db.insert(MAIN_TABLE, null, values);
					result = INSERTED_SUCCESSFULLY;
				}
	 		}
		} catch (SQLiteException e) {
			Log.e(TAG, e.getMessage());
			result = ERROR;
		}
		
		return result;
	}

	
	/**
	 * True when folderName starts with any stored path, because each path plus "%" is the LIKE
	 * pattern. A stored "/sdcard/Music" matches "/sdcard/Music/a.mp3".
	 */
	public Boolean IsFolderPresentInFolderTable(String folderName){
		
		int valuesReturned = 0;
		
		// if (folder is present in any of the options in FOLDER_TABLE)
		
		Cursor cur = db.query(FOLDER_TABLE, null, 
							  " ? like " + KEY_FOLDER_PATH + "||'%'", new String[] { folderName },
							  null, null, null
							);
		valuesReturned = cur.getCount();
		cur.close();

		
		if (valuesReturned > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Not the helper callback: this only builds the helper with schema version 4, which decides
	 * whether the helper runs onCreate or onUpgrade when the database is first opened.
	 */
	public void onCreate(Context context) {
		database_helper = new database_helper(context, DATABASE_NAME, null, 4);
	}
	
	/**
	 * Falls back to a read-only database if the writable one cannot be opened; inserts, updates
	 * and deletes then fail. An exception from getReadableDatabase reaches the caller.
	 */
	public void open() throws SQLiteException {
		WriteLogToFile.write_general_log("Database - open", ctx);
		
		try {
			db = database_helper.getWritableDatabase();
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage());
			db = database_helper.getReadableDatabase();
		}
	}

	@Override
	public String toString() {		
		return super.toString();
	}

	
	/**
	 * Exact equality on the number, unlike the suffix LIKE in BothEntryPresent. It serves the
	 * insert methods and changeRow as a duplicate check.
	 */
	private int typeBothExists(String _number){
		int result;
		try {
				Cursor c = db.query(MAIN_TABLE, new String[] {KEY_NUMBER, KEY_LIST_TYPE} , KEY_NUMBER + "=?  and " + " " + KEY_FILTER_TYPE + "=?", new String[] {  _number, String.valueOf(BOTH)} , null, null, null);
				if (c.getCount() == 0) {
					result =   IS_NOT_PRESENT;
				}
				else {
					c.moveToFirst();
					
					int list = c.getInt(c.getColumnIndexOrThrow(KEY_LIST_TYPE));
					
					if (list == BLACKLIST) {
						result = IS_PRESENT_IN_BLACKLIST;					
					}
					else {
						result = IS_PRESENT_IN_WHITELIST;
					}
				}
				c.close();
			} catch (SQLiteException e) {
				Log.e(TAG, e.getMessage());
				
				result = ERROR;
			}
			return result;
	}
	
	/**
	 * Exact equality on the number for CALL rules, used as a duplicate check by the insert methods
	 * and changeRow.
	 */
	public int typeCallExists(String _number){
		int result ;
		try {
				Cursor c = db.query(MAIN_TABLE, new String[] {KEY_NUMBER, KEY_LIST_TYPE} , KEY_NUMBER + "=?  and " + " " + KEY_FILTER_TYPE + "=?", new String[] {  _number, String.valueOf(CALL)} , null, null, null);
				if (c.getCount() == 0) {
					result =   IS_NOT_PRESENT;
				}
				else {
					c.moveToFirst();
					
					int list = c.getInt(c.getColumnIndexOrThrow(KEY_LIST_TYPE));
					
					if (list == BLACKLIST) {
						result = IS_PRESENT_IN_BLACKLIST;					
					}
					else {
						result = IS_PRESENT_IN_WHITELIST;
					}
				}
				c.close();
			} catch (SQLiteException e) {
				Log.e(TAG, e.getMessage());
				
				result = ERROR;
			}
			return result;
	}
	
	/**
	 * The text is trimmed and an empty one becomes ANY, matching how insertTypeSMS stores it, so
	 * number, filter type and text are all compared for equality.
	 */
	public int typeSmsAlreadyExists(String _number, String smsText) {
		WriteLogToFile.write_general_log("Database - typeSmsAlreadyExists", ctx);

		smsText = smsText.trim();
		int result ;
		try {
			if (smsText.equals("")) {
				smsText = ANY;
			}
			
		  	Cursor c = db.query(MAIN_TABLE, new String[] {KEY_NUMBER, KEY_LIST_TYPE} , KEY_NUMBER + "=? "
		  			+ " and " + KEY_FILTER_TYPE + "=? and " + KEY_FORBIDDEN_TEXT + "=?", 
		  			new String[] {_number, String.valueOf(SMS), smsText} , null, null, null);
		 	
		  	if (c.getCount() == 0) {
		  		result =   IS_NOT_PRESENT;
		  	}
		  	else {
		  		c.moveToFirst();
		  		int list = c.getInt(c.getColumnIndexOrThrow(KEY_LIST_TYPE));
		  		
	  			if (list == BLACKLIST) {
	  	    		result = IS_PRESENT_IN_BLACKLIST;					
	  	    	}
	  			else {
	  	    		result = IS_PRESENT_IN_WHITELIST;
	  	    	}
  	    	}
			  		
  	    	c.close();
  	    } 
		catch (SQLiteException e) {
  	    	Log.e(TAG, e.getMessage());
  	    	result = ERROR;
	  	}
		
		return result;
	}
		
	/**
	 * No where clause: every category gets the same status.
	 */
	public void updateAllCategoryStatus(Boolean catStatus){
		WriteLogToFile.write_general_log("Database - updateAllCategoryStatus", ctx);
		
		ContentValues cv = new ContentValues();
		cv.put(KEY_CATEGORY_STATUS, catStatus);
		db.update(CATEGORY_TABLE, cv, null, null);
	}
	
	/**
	 * Trims the host to match getCategoryId; it does nothing if no cache row has the domain.
	 */
	public void updateCacheTime(String host) {
		ContentValues values = new ContentValues();
		values.put(KEY_LAST_FETCHED_TIME, System.currentTimeMillis());
		db.update(CACHE_DATABASE, values, KEY_WEBSITE_DOMAIN +" =? ", new String[] {host.trim()} );
	}

	/**
	 * Updates every category row carrying this id, since the id column is not unique.
	 */
	public void updateCategoryStatus(int id, Boolean catStatus){
		ContentValues cv = new ContentValues();
		cv.put(KEY_CATEGORY_STATUS, catStatus);
		db.update(CATEGORY_TABLE, cv, KEY_CATEGORY_ID+" =? ", new String[] {String.valueOf(id)});
	}

	
	/**
	 * Returns the number of rows changed: 0 when no row has rowId, otherwise 1, since _id is the
	 * primary key.
	 */
	public int updateWebsite(long rowId, String strUrl)
	{
		WriteLogToFile.write_general_log("Database - updateWebsite", ctx);
		
		int numberOfUpdatedRows = 0;
		
		ContentValues values = new ContentValues();
		values.put(KEY_WEBSITE_NAME, strUrl);
		
		numberOfUpdatedRows = db.update(WEBSITE_TABLE,
										values,
										KEY_ID + "=?",
										new String[] { String.valueOf(rowId) }
									  );
		
		return numberOfUpdatedRows;
	}
	
	 /**
	  * A non-static inner class, so its callbacks can use the outer ctx field and table names.
	  */
	 private class database_helper extends SQLiteOpenHelper {
		/**
		 * The forbidden text column may be NULL: rows from insertTypeCAll and insertTypeBoth leave
		 * it unset, and a NULL text never satisfies the LIKE tests in the SMS lookups.
		 */
		private static final String CREATE_MAIN_TABLE = "CREATE TABLE " + MAIN_TABLE 
				+ " ( "
				+ KEY_ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ KEY_NUMBER					+ " TEXT NOT NULL , "
				+ KEY_FILTER_TYPE				+ " INTEGER NOT NULL, "
				+ KEY_LIST_TYPE					+ " INTEGER NOT NULL, "
				+ KEY_FORBIDDEN_TEXT			+ " TEXT"
				+ " );";
		
		/**
		 * Time holds epoch milliseconds from insertIntoFilterLog.
		 */
		private static final String CREATE_FILTERLOG_TABLE = "CREATE TABLE " + FILTERLOG_TABLE 
				+ " ("
				+ KEY_ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT , "				
				+ KEY_NUMBER 					+ " TEXT NOT NULL, "
				+ KEY_FILTER_TYPE 				+ " INTEGER NOT NULL, "
				+ KEY_TIME	 					+ " LONG NOT NULL"
				+ ");";
		
		private static final String CREATE_WEBSITE_TABLE = "CREATE TABLE " + WEBSITE_TABLE 
				+ " ("
				+ KEY_ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_WEBSITE_NAME 				+ " TEXT NOT NULL"
				+ " );";
		
		/**
		 * Domain is not unique, so insertCacheEntry can add a domain twice.
		 */
		private static final String CREATE_CACHE_TABLE = "CREATE TABLE " + CACHE_DATABASE
				+ " ("
				+ KEY_ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_CATEGORY_ID 				+ " INTEGER NOT NULL, "
				+ KEY_WEBSITE_DOMAIN			+ " TEXT NOT NULL, "
				+ KEY_LAST_FETCHED_TIME			+ " INTEGER NOT NULL"
				+ " );";
		
		/**
		 * Status is declared BOOLEAN but holds the 1 or 0 written from a Boolean.
		 */
		private static final String CREATE_CATEGORY_TABLE = "CREATE TABLE " + CATEGORY_TABLE 
				+ " ( "
				+ KEY_ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_CATEGORY_ID 				+ " INTEGER NOT NULL, "
				+ KEY_CATEGORY_NAME 			+ " TEXT NOT NULL, "
				+ KEY_CATEGORY_DISC 			+ " TEXT, "
				+ KEY_CATEGORY_STATUS 			+ " BOOLEAN"
				+ " );";
		
		/**
		 * A single path column; the version-2 upgrade folds the older folder name into it.
		 */
		private static final String CREATE_FOLDER_TABLE = "CREATE TABLE " + FOLDER_TABLE 
				+ " ( "
				+ KEY_ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_FOLDER_PATH 				+ " TEXT NOT NULL); "; 
				
		//Create new block website table 
		private static final String CREATE_BLOCK_WEBSITE_TABLE = "CREATE TABLE " + BLOCK_WEBSITE_TABLE 
				+ " ("
				+ KEY_ID						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_WEBSITE_NAME 				+ " TEXT NOT NULL"
				+ " );";
				
		/**
		 * Runs inside Database.onCreate(Context), after the outer ctx has been assigned.
		 */
		public database_helper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			WriteLogToFile.write_general_log("Database - bind", ctx);			
		}

		/**
		 * SQLiteOpenHelper calls this only when the database file does not exist yet. It creates
		 * all seven tables in their current form, so a new install never runs onUpgrade.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			WriteLogToFile.write_general_log("Database - create", ctx);
			
			db.execSQL(CREATE_MAIN_TABLE);
			Log.v(TAG, "main table created");
			db.execSQL(CREATE_FILTERLOG_TABLE);
			Log.v(TAG, "filterlog table created");
			db.execSQL(CREATE_WEBSITE_TABLE);
			Log.v(TAG, "website table created");
			db.execSQL(CREATE_CATEGORY_TABLE);
			Log.v(TAG, "category table created");
			db.execSQL(CREATE_FOLDER_TABLE);
			db.execSQL(CREATE_CACHE_TABLE);
			Log.v(TAG, "cache table created");
						
			db.execSQL(CREATE_BLOCK_WEBSITE_TABLE);
			Log.v("CREATE_BLOCK_WEBSITE_TABLE", "CREATE_BLOCK_WEBSITE_TABLE created successfully");
		}
		
		/**
		 * Called when the stored version is below 4. An old version of 2 rebuilds the folder table
		 * and then creates the block table; an old version of 3 only creates the block table. No
		 * other old version has a case, so nothing runs for them.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			WriteLogToFile.write_general_log("Database - upgrade", ctx);
			
			// Each step falls through to the next, so an old version gets every later step.
			switch (oldVersion) {
				case 2 :
					// Rebuilds the folder table by renaming it, recreating it with the current
					// definition, copying the rows and dropping the old copy. Each row keeps its
					// _id, and its new path is the old path followed by the old name, e.g.
					// "/sdcard/" and "Music" give "/sdcard/Music".
					db.execSQL("ALTER TABLE " + FOLDER_TABLE + " RENAME TO temp");
					db.execSQL(CREATE_FOLDER_TABLE);
					db.execSQL("INSERT INTO " + FOLDER_TABLE+"(_id, folder_path)" + " SELECT _id, folder_path || folder_name FROM temp;");
					db.execSQL("DROP TABLE temp;");
					
					WriteLogToFile.write_general_log(ctx);
					
					// Writes each migrated row to the general log, with its column values joined
					// by "    -    ".
					Cursor myCur = db.query(FOLDER_TABLE, null, null, null, null, null, null);
					
					int cols = myCur.getColumnCount();
					
					while (myCur.moveToNext()) {
						String str = "";
						
						for (int i = 0; i < cols; i++) {
							str += myCur.getString(i) + "    -    ";
						}
						
						WriteLogToFile.write_general_log(str, ctx);
					}
					myCur.close();

				// Also reached from case 2 by fall-through.
				case 3 :
					db.execSQL(CREATE_BLOCK_WEBSITE_TABLE);
					break;
			}
		}		
	}
	 
	 /**
	  * Deletes one blocked-site row by _id; SQLite errors are only logged.
	  */
	 public void deleteBlockWebsiteRow(long rowNum)
		{
			WriteLogToFile.write_general_log("Database - deleteWebsiteRow", ctx);
			
			try{
				db.delete(BLOCK_WEBSITE_TABLE, KEY_ID+"=?",new String[] { String.valueOf(rowNum) });	
			} catch (SQLiteException e) 
			{	
				Log.e(TAG, e.getMessage());
			}
		}
	 
	 /**
	  * Exceptions from the query reach the caller, who must close the cursor.
	  */
	 public Cursor getBlockWebsiteTableCursor() {
			Cursor cur = db.query(BLOCK_WEBSITE_TABLE, null, null, null, null, null, null);
			return cur;
		}
	 
	 
	 public void deleteBlockWebsiteTableItems() 
		{
			WriteLogToFile.write_general_log("Database - deleteWebsiteTableItems", ctx);
			
	    	try
			{
		    	db.delete(BLOCK_WEBSITE_TABLE, null, null);
			} catch (SQLiteException e) 
			{	
				Log.e(TAG, e.getMessage());
			}
		}
	 /**
	  * Exact, case-sensitive match on the stored name.
	  */
	 public boolean checkBlockWebsite(String host){
			WriteLogToFile.write_general_log("Database - checkWebsite", ctx);
			
			int valuesReturned = 0;
			
			Cursor cur = db.query(BLOCK_WEBSITE_TABLE, null, 
								  KEY_WEBSITE_NAME + " = ?", new String[] {host},
								  null, null, null
								);
			valuesReturned = cur.getCount();
			cur.close();
			
			if (valuesReturned == 0) {
				return false;
			}
			else {
				return true;
			}
		}
	 
	 /**
	  * There is no duplicate check. Success returns 1, and a failed insert returns ERROR.
	  */
	 public int addBlockWebsite(String url){
			WriteLogToFile.write_general_log("Database - add website", ctx);
			
			ContentValues values = new ContentValues();
			values.put(KEY_WEBSITE_NAME, url);		
			if( db.insert(BLOCK_WEBSITE_TABLE, null, values) == -1 ) {
				return ERROR;
			}
			else {
				return 1;
			}
		}
	 /**
	  * Returns 0 or 1, the number of rows changed.
	  */
	 public int updateBlockWebsite(long rowId, String strUrl)
		{
			WriteLogToFile.write_general_log("Database - updateWebsite", ctx);
			
			int numberOfUpdatedRows = 0;
			
			ContentValues values = new ContentValues();
			values.put(KEY_WEBSITE_NAME, strUrl);
			
			numberOfUpdatedRows = db.update(BLOCK_WEBSITE_TABLE,
											values,
											KEY_ID + "=?",
											new String[] { String.valueOf(rowId) }
										  );
			
			return numberOfUpdatedRows;
		}
	 
	 /**
	  * Only the name column of the row with this _id.
	  */
	 public Cursor getBlockWebsite(long rowNum){
			WriteLogToFile.write_general_log("Database - getWebsite", ctx);
			
			Cursor cur = db.query(BLOCK_WEBSITE_TABLE, new String[] { KEY_WEBSITE_NAME }, KEY_ID+"=?", new String[] {String.valueOf(rowNum)}, null, null, null);
			return cur;
		
		}
	 
	 /**
	  * Reads every stored name and returns true when the host contains one of them, using
	  * case-sensitive String.contains. A stored "ads" matches both "ads.host.net" and "roads.org".
	  * The cursor is closed on every return path.
	  */
	 public boolean checkBlockWebsiteWildCard(String host){
		 
		  String url = null;	
			Cursor cur = db.query(BLOCK_WEBSITE_TABLE, null, null, null, null, null, null);
			int count = cur.getCount();
			if(count>0)
			{
				for(boolean ok = cur.moveToFirst() ; ok ; ok = cur.moveToNext())
				{
					url = cur.getString(cur.getColumnIndex(KEY_WEBSITE_NAME));
					
					if (host.contains(url))
					{
						cur.close();
						return true;
					}
				}
				cur.close();
				return false;
			}
		
			
			cur.close();
			return false;
		}
    
    /**
     * Removes every blocked-site row whose name equals host exactly, not by substring as in
     * checkBlockWebsiteWildCard.
     */
    public void deleteBlockWebsiteHost(String host) 
	{
		WriteLogToFile.write_general_log("Database - deleteWebsiteHost", ctx);
		
    	try {
	    	db.delete(BLOCK_WEBSITE_TABLE, KEY_WEBSITE_NAME + "=?", new String[] { host });
		} catch (SQLiteException e) {	
			Log.e(TAG, e.getMessage());
		}
	}
}
