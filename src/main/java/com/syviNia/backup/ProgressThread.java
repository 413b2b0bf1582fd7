/*
 * Exports every contact's vCard data into one file on its own thread and reports progress to a
 * Handler as bundles. The constructor queries the contacts provider. run opens the output file,
 * then copies each contact through appendVCard, posting "start", one "count" per contact and a
 * final "over". doStop sets a flag the loop checks before each contact. changehandler lets a new
 * handler take over by resending a "start" bundle with the current counter.
 */
package com.syviNia.backup;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mainTab.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ProgressThread extends Thread  {

    Handler mHandler;
    private String storage_path;
    Context context;
    Cursor contactCursor = null;
    String data = new String();
    FileOutputStream mFileOutputStream;
    /**
     * Written by doStop from another thread and read by the export loop, hence volatile.
     */
    private volatile boolean		    stop = false;
    public int totalCount=0;
    String vfile;
    /**
     * 1-based number of the current contact; changehandler sends it so a new screen resumes the
     * bar at the same place.
     */
    int contactCounter;
    public ProgressThread(Handler h, Context context,String vfile) {
        mHandler = h;
        this.context = context;
        this.vfile = vfile;
        contactCursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
    
    public synchronized void changehandler(Handler h){
    	WriteLogToFile.write_general_log("ProgressThread - changehandler", context);
    	 mHandler=h;
    	
    	 Message handlerChangemsg = Message.obtain();
         Bundle handlerChangebundle = new Bundle();
       	 totalCount=contactCursor.getCount();
       	 
       	 handlerChangebundle.putString("status", "start");
         handlerChangebundle.putInt("totalCount", contactCursor.getCount());
         handlerChangebundle.putString("message", String.format(context.getString(R.string.exporting_contacts_to)+ " \"%s\"", vfile));
         handlerChangebundle.putInt("count", contactCounter);
         handlerChangemsg.setData(handlerChangebundle);
         mHandler.sendMessage(handlerChangemsg);
    }
    public synchronized void doStop(){
    	stop = true;    	
    }
    /**
     * Copies one contact's vCard, found by the cursor's lookup key, into the output file in
     * 1024-byte chunks and flushes it. A null stream means run could not open the file, and is
     * raised as an IOException that run reports as "notEnoughMemory".
     */
    public void appendVCard(Cursor cursor) throws IOException {
    	WriteLogToFile.write_general_log("ProgressThread - get", context);
            String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
            if (mFileOutputStream == null)
            	throw new IOException("cannot create " + storage_path);
            AssetFileDescriptor fd;
                        fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");         
                        FileInputStream fis = fd.createInputStream();
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = fis.read(buf)) > 0)
                        	mFileOutputStream.write(buf, 0, len);
                        fis.close();
            			
                        mFileOutputStream.flush();
                        System.gc();
    }

    public void run() {
    	
    	// Opens the file, overwriting any earlier export, only when there are contacts and an
    	// external files dir exists; a failure is logged and leaves the stream null.
    	if(contactCursor.getCount()>0 && context.getExternalFilesDir(null)!=null){
    			storage_path = commonGlobalVariables.getDirectoryPath(context).toString() + File.separator +vfile;
    			File mFileTemp = new File(storage_path);
    			 try {
    				 mFileOutputStream= new FileOutputStream(storage_path, false);
    			}
    			catch(Exception e){
    				e.printStackTrace();
    				Log.v("error", e.getMessage());
    				e.getMessage();
    			}
    	}
    	contactCursor.moveToFirst();
    	 contactCounter=1;
    	 totalCount=contactCursor.getCount();
    	 // When there are no contacts and no storage, "noContacts" is the one sent.
    	 if(totalCount==0)
	     {
	         Message msg = Message.obtain();
	         Bundle b = new Bundle();
	         b.putString("status", "noContacts");
	         msg.setData(b);
	         mHandler.sendMessage(msg);
	     }
    	 else if(context.getExternalFilesDir(null)==null)
    	 {
    		 Message msgNoSdCard = Message.obtain();
    		 Bundle bNoSdCard = new Bundle();
    		 bNoSdCard.putString("status", "noSDCard");
    		 msgNoSdCard.setData(bNoSdCard);
    		 mHandler.sendMessage(msgNoSdCard);
    	 }
    	 else
    	 {
    	     Message msg1 = Message.obtain();
	         Bundle b1 = new Bundle();
	         b1.putString("status", "start");
	         b1.putInt("totalCount", contactCursor.getCount());
	         b1.putString("message", String.format(context.getString(R.string.exporting_contacts_to)+ " \"%s\"", vfile));
	         b1.putInt("count", contactCounter);
	         msg1.setData(b1);
	         mHandler.sendMessage(msg1);
	         
	         // Ends when the cursor passes the last row or doStop was called; a stop still sends
	         // "over", so the screen closes.
	         while ((! contactCursor.isAfterLast() ) && (! stop) )
	         {
	        		try
					{
						appendVCard( contactCursor);
					} 
	        		catch (IOException e)
					{
			        	Message msgNotEnoughMemory = Message.obtain();
			        	Bundle bNotEnoughMemory = new Bundle();
			        	bNotEnoughMemory.putString("status", "notEnoughMemory");
			        	msgNotEnoughMemory.setData(bNotEnoughMemory);
			        	mHandler.sendMessage(msgNotEnoughMemory);
						// Returns without "over"; the screen swaps the progress dialog for the
						// memory alert instead.
						return;
					}
	        		
	        		contactCursor.moveToNext();
	        		Bundle b11 = new Bundle();
	    	        b11.putInt("count", contactCounter);
	    	        Message msg11 = Message.obtain();
	    	        msg11.setData(b11);
	    	        mHandler.sendMessage(msg11);
	    	        // Count is sent before incrementing: with 3 contacts the start bundle and
	    	        // first update both carry 1, updates run 1, 2, 3, and the counter ends at 4.
	    	        contactCounter++;
	    	        
	          }
	         Message msg2 = Message.obtain();
	         Bundle b2 = new Bundle();
	         b2.putString("status", "over");
	         msg2.setData(b2);
	         mHandler.sendMessage(msg2);
    	 }
    }
}
