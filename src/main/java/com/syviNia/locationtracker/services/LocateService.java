/*
 * Finds the device position once per incoming intent and delivers it in one of three ways chosen
 * by intent extras: an emergency SMS, a file upload with coordinates for lock watch, or starting
 * EmailSendActivity with the coordinates. onHandleIntent reads the flags, then uses a recent
 * cached fix if one exists; otherwise it requests GPS and network updates and arms a three-minute
 * timer that hands over to the network finder. Every live fix reaches mLocationListener, which
 * sends wifi-scan fixes to a resolver thread and real fixes to gotLocation. Delivery methods share
 * the flags, preferences and last coordinates held in fields.
 */
package com.syviNia.locationtracker.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;

import com.syviNia.antiTheft.EmailSendActivity;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.intruder.SendImageToSever;
import com.syviNia.locationtracker.pojo.LastLocationFinderImpl;
import com.syviNia.locationtracker.pojo.NetworkLocationFinderImpl;
import com.syviNia.locationtracker.pojo.WifiResolverThread;
import com.syviNia.locationtracker.utils.Logger;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocateService extends IntentService {
	
	public static final String TAG = "LTS";

	/**
	 * Maximum age of a cached fix: 1000 * 60 * 1000 ms = 60,000,000 ms, about 16.7 hours; the
	 * product still fits in an int.
	 */
	private static final int TIME_ACCURACY_TOLERENCE = 1000 * 60 * 1000;

	private static final int DISTANCE_ACCURACY_TOLERENCE = 10000;

	protected static String SINGLE_LOCATION_UPDATE_ACTION = "com.escan.locationfinder.SINGLE_LOCATION_UPDATE_ACTION";
	
	protected Criteria criteria;
	private NetworkLocationFinderImpl mNetworkLocationFinder;
	/**
	 * Created only when no cached fix is found; a real fix cancels it, which stops the network
	 * fallback from running.
	 */
	private Timer noSatelliteSignalTimer;


	private static Logger mLogger = Logger.getInstance();
	String FileName;

	// variable for locate Service
	boolean isPersonalSecurity = false;
	/**
	 * Per-request state: the flags and FileName are set by onHandleIntent, and latitude and
	 * longitude hold the last fix, starting at 0.0.
	 */
	boolean isLockWatch = false;
	double latitude = 0.0;
	double longitude = 0.0;
	SharedPreferences pref;

	private Bundle bundle;
	public static final String FROM_LOCATE = "from_locate";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String PATH = "path";
	private LocationManager mLocationManager;
	private PendingIntent singleLocationUpdatePI;

	private LastLocationFinderImpl lastLocationFinder;

	public LocateService() {
		super("LocateService");

		Log.v(TAG, "constructor over");
	}

	public LocateService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		mLogger.d(TAG, "onCreate");
		
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);

		Intent updateIntent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
		singleLocationUpdatePI = PendingIntent.getBroadcast(
				getApplicationContext(), 0, updateIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		lastLocationFinder = new LastLocationFinderImpl(
				getApplicationContext());
		// The network finder reports through the same listener, so its results also reach
		// gotLocation or the wifi resolver.
		mNetworkLocationFinder = new NetworkLocationFinderImpl(getApplicationContext(), mLocationListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected BroadcastReceiver singleLocationUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			context.unregisterReceiver(singleLocationUpdateReceiver);
			Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
			if (mLocationListener != null && location != null) {
				mLocationListener.onLocationChanged(location);
			}
			mLocationManager.removeUpdates(singleLocationUpdatePI);
		}

	};

	LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// A fix from this provider has no coordinates; its extras hold wifi scan results,
			// which are resolved to a position.
			if(location.getProvider().equals("home_grown_provider")) {
				Log.d("S9", "" + location.getExtras().getString("wifi_scan_results"));
				Logger.getInstance().d("S9", location.getExtras().getString("wifi_scan_results"));
				resolveWifiLocation(location.getExtras().getString("wifi_scan_results"));
			} else {
				locationDebug("S5", location);
				// A real fix cancels the fallback timer, is delivered, and then the listener is
				// removed, which ends the GPS and network requests made in onHandleIntent.
				noSatelliteSignalTimer.cancel();
				gotLocation(location);
				mLocationManager.removeUpdates(mLocationListener);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	};
	
	/**
	 * Resolves a wifi scan to a position through the wifi geolocation service, on a worker of its
	 * own; no position counts as a failure.
	 */
	private void resolveWifiLocation(final String wifiScanResults) {
		// The anonymous subclass overrides run, so the result goes straight to gotLocation or
		// failedToFindLocation rather than through a handler, which is passed as null.
		new WifiResolverThread(LocateService.this, null) {
			@Override
			public void run() {
				Location location = resolveWifiToGeoCord(wifiScanResults);
				if (location != null)
					gotLocation(location);
				else
					failedToFindLocation();
			}
		}.start();
	}

	/**
	 * Uses the same branches as gotLocation, chosen by isPersonalSecurity and then isLockWatch.
	 * latitude and longitude keep their last values, which are 0.0 if no fix was ever received.
	 */
	public void failedToFindLocation(){
		mLogger.d(TAG, "failedToFindLocation");
		if (isPersonalSecurity) {
			// for personal sec.
			String phone_no = pref.getString("phone_simwatch_address", "");
			String emergency_msg = pref.getString("emergency_message",
					"I am in Emergency");
			try {
				SmsManager sms = SmsManager.getDefault();
				sms.sendTextMessage(phone_no, null, emergency_msg
						+ " Location:Not found", null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (isLockWatch) {
				mLogger.d(TAG, "failedToFindLocation isLockWatch");
				// Lock watch sends the file named by lock_watch_file_name from the app directory
				// together with the stored coordinates.
				String fpath = commonGlobalVariables
						.getDirectoryPath(LocateService.this)
						+ "/.eScan_Antivirus/" + FileName;
				SendImageToSever Sendfile = new SendImageToSever(
						LocateService.this, fpath, latitude, longitude);
				Sendfile.start();
			} else {

				Intent mail_intent = new Intent(LocateService.this,
						EmailSendActivity.class);
				mail_intent.putExtra("latitude", latitude);
				mail_intent.putExtra("longitude", longitude);
				mail_intent.putExtra("from_locate", true);
				mail_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(mail_intent);
			}
		}
	}
	/**
	 * Saves a map link for the fix under PATH, then delivers the coordinates by the branch the
	 * request flags select; e.g. a fix at 12.9,77.6 stores a link ending q=12.9,77.6 and the SMS
	 * appends the same link. A null fix stores an empty path and reuses the previous latitude and
	 * longitude, 0.0 on a first request.
	 */
	public void gotLocation(Location currentLocation) {
		String path = "";
		if (currentLocation != null) {
			path = "http://maps.google.co.in/maps?q="
					+ currentLocation.getLatitude() + ","
					+ currentLocation.getLongitude();
			PendingIntent.getActivity(this, 0,
					new Intent(android.content.Intent.ACTION_VIEW, Uri
							.parse(path)), 0);
			latitude = currentLocation.getLatitude();
			longitude = currentLocation.getLongitude();

		}

		pref = PreferenceManager.getDefaultSharedPreferences(LocateService.this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PATH, path);
		// commit writes synchronously, so the path is saved before any delivery starts.
		editor.commit();

		if (isPersonalSecurity) {
			// for personal sec.
			String phone_no = pref.getString("phone_simwatch_address", "");
			String emergency_msg = pref.getString("emergency_message",
					"I am in Emergency");
			try {
				SmsManager sms = SmsManager.getDefault();
				// The text is the saved emergency message followed by a map link built from the
				// fields just updated; a send failure is only printed and does not fall through to
				// the other branches.
				sms.sendTextMessage(phone_no, null, emergency_msg
						+ " Location: http://maps.google.co.in/maps?q="
						+ latitude + "," + longitude, null, null);
				Log.v("SMS SEND PERSONAL", emergency_msg
						+ " Location: http://maps.google.co.in/maps?q="
						+ latitude + "," + longitude);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {

			if (isLockWatch) {
				String fpath = commonGlobalVariables
						.getDirectoryPath(LocateService.this)
						+ "/.eScan_Antivirus/" + FileName;
				SendImageToSever Sendfile = new SendImageToSever(
						LocateService.this, fpath, latitude, longitude);
				mLogger.d(TAG, "isLockWatch email send");
				Sendfile.start();
			} else {

				Intent mail_intent = new Intent(LocateService.this,
						EmailSendActivity.class);
				mail_intent.putExtra("latitude", latitude);
				mail_intent.putExtra("longitude", longitude);
				mail_intent.putExtra("from_locate", true);
				mail_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(mail_intent);
			}
		}
	}

	/**
	 * Counts enabled providers and returns true as soon as more than one is enabled; e.g. with
	 * passive and gps enabled and network disabled, the count reaches 2 at gps and the loop stops.
	 * A single enabled provider, or none, gives false.
	 */
	public boolean isLocationServicesEnabled() {
		boolean isLSConnected = false;
		int numberOfActiveProvider = 0;
		List<String> availableProviders = mLocationManager.getAllProviders();

		for (String provider : availableProviders) {
			if (mLocationManager.isProviderEnabled(provider)) {
				numberOfActiveProvider++;
			}
			if (numberOfActiveProvider > 1) {
				isLSConnected = true;
				break;
			}
		}
		return isLSConnected;
	}

	/**
	 * Writes one comma-separated line of latitude, longitude, accuracy, speed, provider and fix
	 * time to both logcat and the app logger under the given tag.
	 */
	public static void locationDebug(String s, Location location) {
		if (location == null) {
			Log.d(s, "Null location");
			Logger.getInstance().d(s, "Null location");
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(location.getTime());
			String currentTime = cal.getTime().toString();

			String debug = location.getLatitude() + ","
					+ location.getLongitude() + "," + location.getAccuracy()
					+ "," + location.getSpeed() + "," + location.getProvider() + ","
					+ currentTime;
			Log.d(s, debug);
			Logger.getInstance().d(s, debug);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.getInstance().d(TAG, "onDestroy");
		Log.d(TAG, "onDestroy");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "Location Requested");
		
		// With no extras bundle is null, so getBoolean throws and the catch blocks fall back to
		// false and UNKNOWN; an absent key just yields false.
		bundle = intent.getExtras();
		pref = PreferenceManager.getDefaultSharedPreferences(LocateService.this);
		
		try {
			isPersonalSecurity = bundle.getBoolean("from_personal_sec");
		} catch (Exception e) {
			isPersonalSecurity = false;
		}
		

		try {
			isLockWatch = bundle.getBoolean("from_lock_watch");
			FileName = bundle.getString("lock_watch_file_name");
		} catch (Exception e) {
			isLockWatch = false;
			FileName = "UNKNOWN";
		}
		Logger.getInstance().d(TAG, "isLSConnected " + isLocationServicesEnabled());

		if (isLocationServicesEnabled()) {

			// A cached fix within both tolerances is delivered at once; only a null result leads
			// to live updates.
			Location location = lastLocationFinder.getLastBestLocation(
					DISTANCE_ACCURACY_TOLERENCE, TIME_ACCURACY_TOLERENCE);
			locationDebug("S4", location);
			if (location == null) {

				// Fall back to the network finder if no fix arrives within three minutes
				noSatelliteSignalTimer = new Timer();
				// Callbacks are sent to the main looper, so they can still arrive after
				// onHandleIntent returns.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener, Looper.getMainLooper());
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener, Looper.getMainLooper());

				TimerTask satelliteSignalNotFoundTask = new TimerTask() {

					@Override
					public void run() {

						// Drops the GPS and network requests before the network finder takes over,
						// so a late GPS fix does not also reach the listener.
						mLocationManager.removeUpdates(mLocationListener);
						mLogger.d("S6",
								"Satillite Not Found");
						Log.d("S6",
								"Satillite Not Found");
						
						mNetworkLocationFinder.requestLocationUpdate();
					}
				};
				// 3 * 60 * 1000 ms = 180,000 ms, three minutes after the requests above.
				noSatelliteSignalTimer.schedule(satelliteSignalNotFoundTask, 3 * 60 * 1000);
			} else {
				gotLocation(location);
			}
		}else {
			// With one provider or none enabled, the cached and live GPS paths are skipped and
			// only the network finder is asked.
			mNetworkLocationFinder.requestLocationUpdate();
		}
	}
}
