/*
 * Writes log entries and broadcasts display messages, and turns server feature codes into commands
 * for MainIntentService. callMainIntentServiceUsingFeatureStatus splits a status code into up to
 * four commands. Each command goes out as its own startService call carrying the same sync_id.
 */
package com.syviNia.antiTheftCloud;

import android.content.Context;
import android.content.Intent;

import com.syviNia.common.WriteLogToFile;

import java.util.Arrays;

public final class CommonUtilities {
    /**
     * Base URL of the Demo Server (such as http://my_host:8080/gcm-demo)
     */
    public static final String SERVER_URL = "http://192.168.2.143:8080/gcm-demo";



    /**
     * Google API project id registered to use GCM.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCMDemo";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Writes the given message to the general log and notifies the UI to display it.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {

        // Receivers registered for DISPLAY_MESSAGE_ACTION get the text under EXTRA_MESSAGE.
        WriteLogToFile.write_general_log("CommonUtilities - Display Msg = "+message, context);
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
    
    public static void callMainIntentService(Context context, int command, int sync_id)
    {
    	WriteLogToFile.write_general_log("CommonUtilities - CallMainIntServ Command = "+command+" Sync Id = "+sync_id, context);
      
    	// MainIntentService reads "sync_id" and "command" from this intent.
    	Intent main_intent = new Intent(context, MainIntentService.class);
	  	 main_intent.putExtra("sync_id", sync_id);
	   	 main_intent.putExtra("command",command );
  		 context.startService(main_intent);
    }
    
    public static void callMainIntentServiceUsingFeatureStatus(Context context, int featureStatus, int sync_id)
    {
    	
    	WriteLogToFile.write_general_log("CommonUtilities - CallMainIntServ Sync Id = "+sync_id+"Feature Status = "+featureStatus, context); 	
		// The value -2 maps to command 5 alone, and no bits are decoded.
		if(featureStatus == -2){
			callMainIntentService(context, 5, sync_id);
		}
		else{
			// Each bit of the feature status requests one command
			int[] featureBits = convertToBinary(featureStatus);
			
			WriteLogToFile.write_general_log("CommonUtilities - CallMainIntServ mYcommand = "+Arrays.toString(featureBits), context);

			// Bit 0 maps to command 2, bit 1 to 4, bit 2 to 3 and bit 3 to 1, started in that
			// order. For example, a status of 5 gives bits [1,0,1,0] and so commands 2 then 3.
			if(featureBits[0] == 1){
				
				callMainIntentService(context, 2, sync_id);
			}
			
			if(featureBits[1] == 1){
				
				callMainIntentService(context, 4, sync_id);
			}
			
			if(featureBits[2] == 1){
				
				callMainIntentService(context, 3, sync_id);
			}
			
			if(featureBits[3] == 1){
				
				callMainIntentService(context, 1, sync_id);
			}
		}
		
		
    }
    
	/**
	 * Returns the four lowest bits, least significant first, and drops higher bits: 18 gives
	 * [0,1,0,0]. Java's % keeps the sign, so -3 gives [-1,-1,0,0] and no element equals 1.
	 */
	public static int[] convertToBinary(int binary){
	
	 int[] binaryArray = new int[4];	
	 binaryArray[0] = binary%2;
	 binary = binary/2;
	 binaryArray[1] = binary%2;
	 binary = binary/2;
	 binaryArray[2] = binary%2;
	 binary = binary/2;
	 binaryArray[3] = binary%2;
	 binary = binary/2;
	 return binaryArray;
	}
}
