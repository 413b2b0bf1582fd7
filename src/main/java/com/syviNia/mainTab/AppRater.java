/*
 * Decides on each app launch whether to show the rating screen, keeping a launch counter and a
 * first-launch time in the "apprater" preferences. Once the count reaches 7 and a day has passed
 * since the first launch, every later launch starts EscanApprating. When the "dontshowagain" flag
 * is true, nothing is counted or shown.
 */
package com.syviNia.mainTab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syviNia.additional.EscanApprating;
import com.syviNia.common.WriteLogToFile;

class AppRater {
    private final static String APP_TITLE = "eScan Antivirus";
    private final static String APP_PNAME = "com.syviNia.mainTab";    
    private final static int DAYS_UNTIL_PROMPT = 1;
    private final static int LAUNCHES_UNTIL_PROMPT =7;
   
    
    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) { return ; }
        
        SharedPreferences.Editor editor = prefs.edit();
        
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first-launch time is stored yet, so the current time is recorded on the
        // first counted launch.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        
        // Wait at least a number of days (a day being 24 hours) as well as a number of launches
		try 
		{
	    	if (launch_count >= LAUNCHES_UNTIL_PROMPT)
	        {
				// One day is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int before being
				// added to the long time.
				if (System.currentTimeMillis() >= date_firstLaunch +(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) 
				{
					startPopup(mContext);
				}
	        }
		} catch (Exception e)
		{
			e.printStackTrace();
		}
        		// Committed after the check, so the new count and first-launch time are saved even
        		// when starting the popup throws.
        		editor.commit();
    }

    
    public static void startPopup(Context mContext)
    {
    	WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - App rater startPopup", mContext, 0);
        
    	Intent myIntent = new Intent(mContext,EscanApprating.class);
    	mContext.startActivity(myIntent);
        
    }
    
}
