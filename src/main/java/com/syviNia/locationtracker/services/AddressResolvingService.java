/*
 * Drains pending work from the location database by starting a geo-coordinate resolver thread and,
 * when allowed, a wifi resolver thread, and stops once neither table has pending entries. Each
 * start command runs startResolving, which reads both pending flags, starts the matching threads
 * or stops the service. Threads report back through the main-thread handler, and a done report
 * schedules another startResolving pass, so the service keeps looping until the database is empty.
 * A screen receiver switches NO_OF_THREAD between 1 and 2, which decides whether wifi work may run
 * while geo work is pending.
 */
package com.syviNia.locationtracker.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.syviNia.locationtracker.database.LocationDatabase;
import com.syviNia.locationtracker.pojo.GeoCordResolvingThread;
import com.syviNia.locationtracker.pojo.WifiResolverThread;

public class AddressResolvingService extends Service {
	
	private static final String TAG = "AddressResolvingService";
	
	private static final String START_THREAD = "start_thread";
	public static final String KEY_HANDLER_MSG = "thread_type";
	public static final String KEY_STATUS_DONE = "work_done";
	
	/**
	 * Static, so the wifi thread reference outlives one service instance; startWifiResolving only
	 * asks getInstance for one while this is null.
	 */
	private static WifiResolverThread mWifiResolverThread;
	private GeoCordResolvingThread mGeoCordThread;
	
	/**
	 * Pause between a thread reporting KEY_STATUS_DONE and the next resolving pass: 10 * 1000 ms =
	 * 10 seconds.
	 */
	protected static final long THREAD_DELAY = 10*1000;
	
	/**
	 * 2 while the screen is off and 1 while it is on; startResolving reads it to decide whether
	 * wifi may run alongside pending geo work.
	 */
	protected int NO_OF_THREAD = 1;
	
	private static LocationDatabase mDatabase;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Opened once per service creation and closed in onDestroy, so every resolving pass relies
		// on it staying open between the two.
		mDatabase = LocationDatabase.getInstance(getApplicationContext());
		mDatabase.open();
		
		IntentFilter filter=new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// Registered here and unregistered in onDestroy, so the thread-count switch only applies
		// while the service exists.
		registerReceiver(screenOnOffReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		//No binding provided
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand");
		startResolving();
		// START_STICKY asks the system to recreate the service if it is killed, so resolving
		// resumes while work is still pending.
		return START_STICKY;
	}

	protected void startResolving() {
		boolean isGeoPending = mDatabase.isPendingGeoCords();
		boolean isWifiPending = mDatabase.isPendingWifi();
		
		//schedule geo co-ordinates
		if(isGeoPending) {
			startGeoResolving();
		}
		
		//Schedule wifi scanning
		if( 
			(isWifiPending && NO_OF_THREAD > 1) ||
			 (isWifiPending && !isGeoPending)
		) {
			// Wifi starts only when wifi work is pending and either no geo work is pending or two
			// threads are allowed; e.g. both pending with the screen on (NO_OF_THREAD 1) starts
			// only the geo thread, and wifi waits for a later pass.
			startWifiResolving();
		}
		
		if(!isGeoPending && !isWifiPending) {
			// Nothing pending in either table, so the service ends; a later start command runs the
			// same check again.
			stopSelf();
		}
	}
	
	private void startGeoResolving() {
		if(mGeoCordThread == null) {
			mGeoCordThread = GeoCordResolvingThread.getInstance(getApplicationContext(), mAddressResolvingServiceHandler);
		}		
		// getInstance is asked once per service instance; later passes call start on the same kept
		// object.
		mGeoCordThread.start();
	}

	private void startWifiResolving() {
		if(mWifiResolverThread == null) {
			mWifiResolverThread = WifiResolverThread.getInstance(getApplicationContext(), mAddressResolvingServiceHandler);	
		}		
		
		mWifiResolverThread.start();	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenOnOffReceiver);
		// Drops any queued START_THREAD message so a delayed pass cannot call startResolving after
		// the database is closed.
		mAddressResolvingServiceHandler.removeCallbacksAndMessages(null);
		mDatabase.close();
	}
	
	/**
	 * Created during construction on the main thread, so messages are handled there.
	 * KEY_STATUS_DONE queues START_THREAD after THREAD_DELAY, and START_THREAD runs startResolving
	 * again.
	 */
	private Handler mAddressResolvingServiceHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			Bundle bundle = msg.getData();
			if(bundle != null) {
				String handleMsg = bundle.getString(KEY_HANDLER_MSG);
				if(handleMsg.equals(KEY_STATUS_DONE)) {
					sendMessageDelayed(prepareMsg(), THREAD_DELAY);
				} else if(handleMsg.equals(START_THREAD)) {
					startResolving();
				}
			}			
		}

		// Takes a message from this handler's pool carrying START_THREAD under KEY_HANDLER_MSG,
		// the form handleMessage recognizes.
		private Message prepareMsg() {
			Bundle bundle = new Bundle();
			bundle.putString(KEY_HANDLER_MSG, START_THREAD);
			Message msg = obtainMessage();
			msg.setData(bundle);
			return msg;
		}
	};
	
	private BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if (strAction.equals(Intent.ACTION_SCREEN_OFF)) {
				//Phone sleeps
				//Start wifi scanning in parallel
				NO_OF_THREAD = 2;
			}else if (strAction.equals(Intent.ACTION_SCREEN_ON)) {
				//Phone wakes up
				//Back to a single resolving thread
				NO_OF_THREAD = 1;
			}
		}
	};
}
