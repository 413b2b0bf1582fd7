/*
 * Checks and caches an SDK license against a remote license server and tells registered observers
 * the resulting status code. initLicense splits the supplied key into a serial and a client ID and
 * builds the shared singleton. validateKey then either trusts the cached result or starts a
 * ValidateKeyThread, which posts a JSON request and parses the reply into LicenseData kept by
 * SettingsManager. CanStartSDK answers from that cached data, a grace period after first install
 * and a 20-hour request throttle. Separately, a third-party license flag and a FREE_MODULES
 * bitmask gate individual modules through CanStartModule.
 */
package com.bd.android.shared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bd.android.connect.BDHashing;
import com.bd.android.connect.BDUtils;
import com.bd.android.connect.cloudcom.BdCloudComm;
import com.bd.android.connect.cloudcom.BdCloudCommResponse;
import com.bd.android.connect.subscriptions.SubscriptionManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LicenseActivator
{
	public interface IOnSDKLicenseStatusChanged {
		void onSDKLicenseStatusChanged(int status);
	}
	
	private enum EVENT_TYPE {
		CHECK, NEW_SERIAL
	}
	
	/**
	 * Guarded by mSyncObj; true from the moment a ValidateKeyThread is started until its
	 * onPostExecute runs, so only one license request is in flight at a time.
	 */
	private boolean 							mLicenseInProgress								= false;
	private final Object 						mSyncObj 										= new Object();
	
	/**
	 * Static because the constructor reads it, so initLicense must set it before creating the
	 * instance; an invalid key leaves whatever value it already held.
	 */
	private static String						mClientID	= null;
	/**
	 * Bitmask of modules allowed without a third-party license; tested with a bitwise AND in
	 * CanStartModule.
	 */
	private static int							FREE_MODULES = 0;
	private static boolean						mUseThirdPartyLicense = false;
	
	private static final String	TAG		= "LicenseActivator";
	
	/**
	 * 7 serial characters plus a 36-character client ID.
	 */
	private static final int REQUIRED_LICENSE_LENGTH = 43;
	
	/**
	 * Upper-cased serial; it is set only once, on the first validateKey call that sees a non-null
	 * key, and every later request reuses it.
	 */
	private String mKeySDK = null;
	
	private Context mCntxt = null;
	
	/**
	 * A Vector, so single add, remove and get calls are synchronized; callers outside this class
	 * add observers through registerOnSDKLicenseStatusChanged.
	 */
	private Vector<IOnSDKLicenseStatusChanged>	mResponseCallback				= null;
	
	private String mVersionName = null;
	
	private SettingsManager mSettings = null;
	/**
	 * Rebuilt by parseLicenseResponse for each serial that is processed, and its toString() is
	 * what ends up in LicenseData.sModulesId.
	 */
	private ArrayList<Integer> mModulesID = new ArrayList<>();					//All the modules IDs that are in a valid status 

	/**
	 * Creates the settings and logging helpers and hands the current static client ID to
	 * BdCloudComm and the settings, so the client ID must already be set.
	 */
	protected LicenseActivator(Context context)
	{
		mCntxt = context;
		mResponseCallback = new Vector<IOnSDKLicenseStatusChanged>();
		mSettings = SettingsManager.initialize(mCntxt);
		
		BDLogging.getInstance(mCntxt);
		
		//Log in debug the details of the device.
		if(BDUtils.DEBUG && SettingsManager.getStartLoggingTimestamp() == 0)
		{
			String myIPAddress = SharedUtils.getLocalIpAddress();
			String oslang = BDUtils.getLocaleDevice(true);
			SharedUtils.logToFileInDebug("ADRESA IP: " + myIPAddress + "\nLocale: " + oslang);
			
			SharedUtils.logToFileInDebug(	"VERSION.RELEASE {" + Build.VERSION.RELEASE + "}\n" +
											"VERSION.INCREMENTAL {" + Build.VERSION.INCREMENTAL + "}\n" +
											"VERSION.SDK_INT {" + Build.VERSION.SDK_INT + "}\n" +
											"BOARD {" + Build.BOARD + "}\n" +
											"BRAND {" + Build.BRAND + "}\n" +
											"DEVICE {" + Build.DEVICE + "}\n" +
											"FINGERPRINT {" + Build.FINGERPRINT + "}\n" +
											"HOST {" + Build.HOST + "}\n" +
											"ID {" + Build.ID + "}\n" +
											"MANUFACTURER {" + Build.MANUFACTURER + "}\n" +
											"MODEL {" + Build.MODEL + "}\n" +
											"PRODUCT {" + Build.PRODUCT + "}");
			
		}
		
		//Set ClientID for the cloud communication and the settings
		BdCloudComm.initialize(mCntxt, mClientID);
		
		mSettings.setClientID(mClientID);
		
		//Initialize VersionName
		PackageManager manager = mCntxt.getPackageManager();
		PackageInfo info;
		try {
			// If the package lookup fails, mVersionName stays null and the request's "prodver"
			// field is sent as null.
			info = manager.getPackageInfo(mCntxt.getPackageName(), 0);
			mVersionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			BDLogging.Log_ERROR("Cannot get application versionName for LicenseActivator");
		}
	}
	
	public void registerOnSDKLicenseStatusChanged(IOnSDKLicenseStatusChanged observer) {
		// contains() uses equals(), so registering the same observer twice keeps only one entry.
		if(!mResponseCallback.contains(observer))			//Refuse duplication of observers!
			mResponseCallback.add(observer);
	}
	
	public void unregisterOnSDKLicenseStatusChanged(IOnSDKLicenseStatusChanged observer) {
		mResponseCallback.remove(observer);
	}
	
	public synchronized static LicenseActivator initLicense(Context cntxt, String key) 
	{
		return initLicense(cntxt, key, false, 0);
	}
	
	/**
	 * Builds a fresh singleton on every call, replacing any earlier instance. For a 43-character
	 * key such as "abc1234" followed by 36 more characters, the serial becomes "ABC1234" and the
	 * rest, upper-cased, becomes mClientID. Any other length gives an empty serial, which
	 * CanStartSDK later rejects with -200.
	 */
	public synchronized static LicenseActivator initLicense(Context cntxt, String key, boolean useThirdPartyLicense, int freeModules)
	{	
		mUseThirdPartyLicense = useThirdPartyLicense;
		// freeModules is ignored unless the third-party license is in use.
		if(useThirdPartyLicense)
			FREE_MODULES = freeModules;
		
		//The first 7 characters are the serial, the rest is the client ID
		String serial = "";
		if ((key != null) && (key.length() == REQUIRED_LICENSE_LENGTH)) {
			serial = key.substring(0, 7).toUpperCase(Locale.ENGLISH);
			mClientID = key.substring(7).toUpperCase(Locale.ENGLISH);
		}
		
		mInstance = new LicenseActivator(cntxt);
		mInstance.validateKey(serial);
		return mInstance;
	}
	
	boolean hasFreeModules() {
		return FREE_MODULES != 0;
	}
	
	boolean useThirdParty() {
		return mUseThirdPartyLicense;
	}
	
	/**
	 * Shared singleton; getInstance creates it lazily, but then no serial or new client ID is
	 * applied.
	 */
	private static LicenseActivator mInstance							= null;
	@NonNull
	public synchronized static LicenseActivator getInstance(Context cntxt)
	{
		if (mInstance == null) mInstance = new LicenseActivator(cntxt);
		return mInstance;
	}
	
	/**
	 * Re-validates with the stored serial; does nothing before a key has been set.
	 */
	public void refreshLicense()
	{
		if(mInstance != null && mInstance.mKeySDK != null)
			validateKey(mInstance.mKeySDK);
	}
	
	/**
	 * Returns false when a request was already made in the last 20 hours, or when the cached
	 * record holds this key's hash and was validated within 24 hours. Returns true when the
	 * settings are missing, the cached hash belongs to another key, or the last valid check is
	 * stale.
	 */
	private boolean needRefreshLicense()		//Checks whether a new license request should be sent.
	{
		if(mSettings == null) return true;
		String cachedKeyHashed = null;
		
		//Hash of the current key, compared with the cached one
		cachedKeyHashed = BDHashing.make_hash("MD5", mKeySDK, true);
		
		LicenseData sdkLicenseData = mSettings.getSDKLicenseData();
		//first check if we have at least one request in 20h
		if(isAtLeastOneRequestLast20Hours())
		{
			BDUtils.logDebugError(TAG, "needRefreshLicense - one req in the last 20h -> return false");
			return false;
		}
		//the cached key is different
		if(cachedKeyHashed != null && sdkLicenseData.sKey.equals(cachedKeyHashed) == false)
		{
			return true;
		}
		//check the valid license and lastTimeValidCheckLicense
		if(sdkLicenseData.hasKey() && sdkLicenseData.lastValidCheckLicense > 0 && Math.abs(System.currentTimeMillis() - sdkLicenseData.lastValidCheckLicense) <= TimeUnit.HOURS.toMillis(24))
		{
			BDUtils.logDebugError(TAG, "needRefreshLicense - haskey()=true - one VALID req in the last 24h -> return false");
			return false;	
		}
		BDUtils.logDebugError(TAG, "needRefreshLicense -> return true");
	
		return true;
	}
	
	/**
	 * Reads the time stored by doInBackground; Math.abs means a last-request time in the future
	 * also counts as recent, and a stored value of 0 or less counts as no request.
	 */
	private boolean isAtLeastOneRequestLast20Hours()
	{
		long timeMilis = System.currentTimeMillis();		//Refresh at not less than 20 hours.
		boolean oneReqLast20Hours = false;
		//If the last HTTP request was less than 20 hours ago then we shall not make another request.
		if(mSettings.getLastLicenseHttpRequest() > 0 && Math.abs(timeMilis - mSettings.getLastLicenseHttpRequest()) <= TIME_20_HOURS)
		{
			oneReqLast20Hours = true;
		}
		else
		{
			oneReqLast20Hours = false;
		}
		
		return oneReqLast20Hours;
	}
	
	//Grace period: the first 7 days since the app was first installed
	private boolean isInGracePeriod()
	{
		return ((Math.abs(System.currentTimeMillis() - mSettings.getAppFirstTimeInstall()) <= TIME_7_DAYS_MILIS));
	}

	private final static long TIME_20_HOURS = TimeUnit.HOURS.toMillis(20);
	private final static long TIME_7_DAYS_MILIS = TimeUnit.DAYS.toMillis(7);
	/**
	 * Returns 200 (logged as LICENSE_VALID_KEY) when the cached record lists this module, and 201
	 * when it lists other modules only. Without a cached key it returns 200 inside the grace
	 * period and -203 after it. In both of those cases it also starts a validation if no request
	 * was made in the last 20 hours. It returns -200 when the serial or client ID is missing.
	 */
	public synchronized int CanStartSDK(int sdkModule)
	{
		LicenseData sdkLicenseData = mSettings.getSDKLicenseData();
		
		String keyOrig = null;
		if(mInstance != null && mInstance.mKeySDK != null)
		{
			keyOrig = mInstance.mKeySDK;
		}
		
		//Check to see if we have key or clientID
		if(TextUtils.isEmpty(keyOrig) || TextUtils.isEmpty(mClientID))
			return -200;
		
		if(sdkLicenseData.hasKey())
		{
			// sModulesId is a list's toString(), such as "[101, 144]", so this is a substring test
			// on that text.
			if(sdkLicenseData.sModulesId.contains(Integer.toString(sdkModule)))
			{
				BDUtils.logDebugError(TAG, "canStartSDK with hasKey()=true - return LICENSE_VALID_KEY");
				return 200; 
			}
			else 
			{
				BDUtils.logDebugError(TAG, "canStartSDK with hasKey()=true - return LICENSE_INVALID_KEY");
				return 201;
			}	
		}
		else
		{
			boolean gracePeriod = isInGracePeriod();
			boolean oneReqLast20Hours = isAtLeastOneRequestLast20Hours();
			
			if(gracePeriod)
			{
				if(oneReqLast20Hours)
				{
					BDUtils.logDebugError(TAG, "canStartSDK with hasKey()=false, gracePeriod=true, oneReqLast20Hours=true - return LICENSE_VALID_KEY");
					return 200;
				}
				else
				{
					BDUtils.logDebugError(TAG, "canStartSDK with hasKey()=false, gracePeriod=true, oneReqLast20Hours=false - return LICENSE_VALID_KEY + start validate key");
					validateKey(keyOrig);
					return 200;
				}
			}
			else
			{
				if(oneReqLast20Hours)
				{
					BDUtils.logDebugError(TAG, "canStartSDK with hasKey()=false, gracePeriod=false, oneReqLast20Hours=true - return E_INIT_NOT_COMPLETED");
					return -203;
				}
				else
				{
					BDUtils.logDebugError(TAG, "canStartSDK with hasKey()=false, gracePeriod=false - return E_INIT_NOT_COMPLETED + start validate key");
					validateKey(keyOrig);
					return -203;
				}
			}
		}
	}

	/**
	 * Without a third-party license every module may start. With one, module 4 and FREE_MODULES 5
	 * (binary 101) give 4 & 5 = 4, so it may start even when the third-party status is false;
	 * module 2 gives 0 and depends on that status.
	 */
	public boolean CanStartModule(int module)
	{
		if(mUseThirdPartyLicense == false) 
			return true;
			
		boolean canRun = getThirdPartyLicenseStatus() || (module & FREE_MODULES) != 0;
		return canRun;
	}
	
	/**
	 * The key argument only matters the first time, when mKeySDK is still null; that first request
	 * is sent as NEW_SERIAL and later ones as CHECK. When no refresh is needed, it re-arms the
	 * repeating alarm and announces 200 at once, without a request.
	 */
	private void validateKey(String key) {
		synchronized (mSyncObj) {
			if (mLicenseInProgress)
				return;
			boolean newCachedSerialAndKeyDifferent = false;
			if ((mKeySDK == null) && (key != null)) {
				newCachedSerialAndKeyDifferent = true;
				mKeySDK = key.toUpperCase(Locale.ENGLISH);
			}
			if (needRefreshLicense())
				if (newCachedSerialAndKeyDifferent) 
					new ValidateKeyThread(mKeySDK).execute(EVENT_TYPE.NEW_SERIAL);
				else
					new ValidateKeyThread(mKeySDK).execute(EVENT_TYPE.CHECK);
			else {
				SharedUtils.setRepeatingAlarm(mCntxt, "com.bd.android.shared.action.SDK_LICENSE");
				announceOnLicenseStatusChanged(200);
				return;
			}
			// Set only after a task was started; a call made while the flag is true returns at the
			// top without doing anything.
			mLicenseInProgress = true;
		}
	}

	private class ValidateKeyThread extends AsyncTask<EVENT_TYPE, Void, Integer>
	{
		private String mSDKKey = null;
		
		public ValidateKeyThread(String key)
		{
			mSDKKey = key;
		}

		/**
		 * Records the request time before anything else, so a failed attempt (no network, HTTP
		 * error) still counts toward the 20-hour throttle. Returns -200 for a missing key or
		 * client ID, -102 for no connectivity or no response, -201 when the JSON cannot be built,
		 * the HTTP code when it is not 200, and otherwise the result of parseLicenseResponse.
		 */
		@Override
		protected Integer doInBackground(EVENT_TYPE... params)
		{
			//Remember the time of this request
			mSettings.setLastLicenseHttpRequest();
			
			if (mSDKKey == null || mClientID == null)
			{
				return -200;
			}
			else
			{
				if(!BDUtils.isInternetOn(mCntxt)) 
					return -102;
				
				//Create JSON object
				JSONObject json = createJsonObject(params[0], mSDKKey);
				if( json == null) return -201;
				
				BDUtils.logDebugError(TAG, "ValidateKeyThread - Requesting license SDK...");
				//Prepare request & Send
				BdCloudComm communication = new BdCloudComm();
				communication.setServerName(SharedUtils.getLicenseURL());
				BdCloudCommResponse response = communication.request(null, json);
				//Process Response
				if(response != null)
				{
					int status = response.getHttpResponseCode();
					if(status != HttpURLConnection.HTTP_OK)
					{
						BDUtils.logDebugError(TAG, "ValidateKeyThread - Set last license http request SDK for HTTP ERROR: " + status);
						return status;
					}
					String sResponse = response.getPlainTextResponse();
					//Parse License Response
					status = parseLicenseResponse(sResponse, mSDKKey);
					BDUtils.logDebugError(TAG, "ValidateKeyThread - Set last license http request SDK for HTTP OK");
					return status;
				}
				
				return -102;
			}
		}
		
		/**
		 * Runs on the UI thread. It clears the in-progress flag first, so a new validation can
		 * start even while observers are still being notified.
		 */
		@Override
		protected void onPostExecute(final Integer status)
		{
			synchronized (mSyncObj) {
				if (mLicenseInProgress)
					mLicenseInProgress = false;
			}
			//Set new response back to all who had registered listeners
			switch(status)
			{
				case 200:
				case 201:
				case 202:
					//return to the registered listeners
					BDUtils.logDebugError(TAG, "ValidateKeyThread - announce status changed " + status);
					announceOnLicenseStatusChanged(status);
					break;
				// Failures re-arm the license alarm only inside the grace period. In every case,
				// observers receive the raw status.
				default:
					//During the grace period keep the license alarm repeating
					if(isInGracePeriod())
					{	
						BDUtils.logDebugError(TAG, "ValidateKeyThread - In grace period (30days) - announce status changed: " + status);
						SharedUtils.setRepeatingAlarm(mCntxt, "com.bd.android.shared.action.SDK_LICENSE");
					}
					else
						BDUtils.logDebugError(TAG, "ValidateKeyThread - Out of grace period (30days) - announce status changed: " + status);
					
					//return to the registered listeners
					announceOnLicenseStatusChanged(status);
					break;
			}
		}
	}
	
	/**
	 * Iterates by index, so an observer that unregisters during the callback can make the loop
	 * skip the next observer.
	 */
	private void announceOnLicenseStatusChanged(int status) {
		if(mResponseCallback == null)
			return;
		
		for(int i=0; i<mResponseCallback.size(); i++) {
			IOnSDKLicenseStatusChanged observer = mResponseCallback.get(i);
			if(observer != null)
				observer.onSDKLicenseStatusChanged(status);
		}
	}
	
	/**
	 * The serial is upper-cased and sent only as an MD5 hash. A JSONException yields null, which
	 * doInBackground turns into -201.
	 */
	private JSONObject createJsonObject(EVENT_TYPE e, String sdkKey) 
	{
		JSONObject json;
		//Create JSON object
		try 
		{
			json = new JSONObject();
			json.put("event", e);
			json.put("hwid", SharedUtils.getDeviceIDMD5(mCntxt, false));
			json.put("oslang", BDUtils.getLocaleDevice(true));
			json.put("product_id", 2473);
			json.put("name", SharedUtils.getDeviceName());
			json.put("os", "Android OS " + android.os.Build.VERSION.RELEASE);
			json.put("prodver", mVersionName);

			//JSONArray of Used Modules
			JSONArray used_modules = new JSONArray();
			used_modules.put(102);
			used_modules.put(101);
			used_modules.put(103);
			used_modules.put(144);
			json.putOpt("used_modules", used_modules);
			json.put("fetch_new", 0);
			
			//JSONArray of Serials
			JSONArray serials = new JSONArray();
			//Hashed serial
			serials.put(BDHashing.make_hash("MD5", sdkKey.toUpperCase(Locale.ENGLISH), true));

			json.put("serials", serials);
		} 
		catch (JSONException e1) 
		{ 
			json = null;
		}
		
		return json;
	}
	
	/**
	 * Needs top-level "status" equal to "OK", plus "server_time" in seconds and a "serials" array;
	 * otherwise it returns -202. A matching non-valid serial, or one with no valid known module,
	 * stores a record with just the hash and returns 201. A serial with valid modules fills a full
	 * record, and the last such serial wins; storing it returns 200. Anything else returns -202.
	 */
	private int parseLicenseResponse(String resp, String originalKey) {
		long server_time;
		int interval, id, partnerID;
		long first_time;
		String md5;
		JSONArray mod_valid;
		JSONArray json_array;
		JSONObject jObj;
		JSONObject jObjModulesChild;

		try 
		{
			JSONObject cr = (JSONObject) new JSONTokener(resp).nextValue();
			//See if we have a status
			if(!cr.has("status")) return -202;
			String status = cr.getString("status");
			if(!status.equals("OK")) 
				return -202;

			//See if we have a server_time
			if(!cr.has("server_time")) return -202;
			server_time = cr.getLong("server_time") * 1000;
			
			//See if we have serials
			if(!cr.has("serials")) return -202;
			
			json_array = cr.getJSONArray("serials");
			//Create LicenseData obj
			LicenseData ld = new LicenseData();
			for(int i = 0; i < json_array.length(); i++)
			{
				try
				{
					jObj = json_array.getJSONObject(i);
					
					//Serials without a status are skipped
					if(!jObj.has("status")) 
						continue;
					
					if(!jObj.has("modules")) 
						return -202;
					
					if(!jObj.has("first_time")) 
						return -202;
					
					if(!jObj.has("md5")) 
						return -202;
					
					if(!jObj.has("partner")) 
						return -202;
					
					md5 = jObj.getString("md5");
					partnerID = jObj.getInt("partner");
					
					status = jObj.getString("status");
					if(!status.equals("valid")) 
					{
						// A non-valid serial whose hash differs from the key's hash falls through,
						// and its modules are parsed below.
						if(originalKey != null)
							if(BDHashing.make_hash("MD5", originalKey, true).equals(md5))
							{
								ld.sKey = md5;
								mSettings.setSDKLicenseData(ld);
								return 201;
							}
					}
					//Sdk Modules with ID and Status valid
					interval = 0;
					if(mModulesID.isEmpty() == false) mModulesID.clear();
					mod_valid = jObj.getJSONArray("modules");
					// A module with a status other than "valid" is skipped, but one lacking
					// "status" or "id", or a valid one lacking "interval" or "first_time", aborts
					// with -202. Only IDs 101, 102, 103 and 144 are kept, and interval ends up as
					// the last kept module's value.
					for(int j = 0; j < mod_valid.length(); j++)
					{
						try
						{
							jObjModulesChild = mod_valid.getJSONObject(j);
							if(!jObjModulesChild.has("status")) 
								return -202;

							if(!jObjModulesChild.has("id")) 
								return -202;

							status = jObjModulesChild.getString("status");
							
							if(!status.equals("valid"))
								continue;
							
							if(!jObjModulesChild.has("interval")) 
								return -202;

							if(!jObjModulesChild.has("first_time")) 
								return -202;
							
							id = jObjModulesChild.getInt("id");
							switch(id)
							{
								case 101:
								case 102:
								case 103:
								case 144:
									interval = jObjModulesChild.getInt("interval"); 
									mModulesID.add(id);
									break;
							}
						}
						catch(JSONException e1)							//if line in file is not formatted as expected
						{
							continue;
						}
					}
					
					//Valid Md5 but no module with valid status
					if(mModulesID.isEmpty())
					{
						if(originalKey != null)
						{
							if(BDHashing.make_hash("MD5", originalKey, true).equals(md5))
							{
								ld.sKey = md5;
								mSettings.setSDKLicenseData(ld);
								return 201;
							}
						}
					}
					else
					{
						try
						{
							first_time = jObj.getLong("first_time");
						}
						catch(JSONException e1)							//if line in file is not formatted as expected
						{
							return -202;
						}
						
						first_time = first_time * 1000;
						
						long timeLeftMilis = 0L;
						// Interval is in days and both times are converted to milliseconds. For
						// interval 30, first_time 1,000,000 s and server_time 2,000,000 s:
						// 2,592,000,000 + 1,000,000,000 - 2,000,000,000 = 1,592,000,000 ms left.
						// Negative results are clamped to 0.
						timeLeftMilis = interval * 86400000L + first_time - server_time;	//License remaining expressed in Milis.
						if(timeLeftMilis <= 0L) timeLeftMilis = 0L;
						
						
						ld.sKey = md5;
						ld.lLicenseFirstEntered = first_time;
						ld.timeLeftMilis = timeLeftMilis;
						// Uses Joda's clock, while the refresh checks compare against
						// System.currentTimeMillis(); the two agree unless Joda's clock is
						// overridden.
						ld.lastValidCheckLicense = DateTimeUtils.currentTimeMillis();
						ld.sModulesId = mModulesID.toString();
						ld.partnerID = partnerID;
					}
				}
				catch(JSONException e1)							//if line in file is not formatted as expected
				{
				}
			}
			
			if(ld.hasKey())
			{
				mSettings.setSDKLicenseData(ld);
				return 200;
			}
		} 
		catch (JSONException e) 
		{
		}
		
		return -202;
	}

	/**
	 * Ignored unless third-party licensing is on; observers get -204 rather than the new value and
	 * must read getThirdPartyLicenseStatus themselves.
	 */
	public void setThirdPartyLicenseStatus(boolean status) {
		if(mUseThirdPartyLicense == false) return;
		mSettings.setThirdPartyLicenseStatus(status);
		announceOnLicenseStatusChanged(-204);
	}
	
	/**
	 * Reports true whenever third-party licensing is off, so CanStartModule's free-module test
	 * only matters when it is on.
	 */
	public boolean getThirdPartyLicenseStatus() {
		if(mUseThirdPartyLicense == false) return true;
		if(mInstance.mCntxt == null) return false;
		return mSettings.getThirdPartyLicenseStatus();
	}
	
	public int getPartnerID() {
		return mSettings.getSDKLicenseData().partnerID;
	}
	
	public static void setFreemiumComponents(int freeModules) {
		FREE_MODULES = freeModules;
	}

	/**
	 * Needs the EULA accepted and CanStartSDK to return exactly 200. The second argument is what
	 * CanStartModule tests against the free-module bitmask. The calls are ANDed, so CanStartSDK
	 * and any validation it starts run only after the EULA check passes.
	 */
	public boolean moduleOK(int module, int freeModules) {
		return SharedUtils.getEulaAccepted() && licenseOK(module) && CanStartModule(freeModules);
	}

	private boolean licenseOK(int module) {
		return CanStartSDK(module) == 200;
	}

	/**
	 * Maps subscription event 2000 to an active third-party status and events 2002 and 2003 to
	 * inactive; other events change nothing. The observer always returns false.
	 */
	public void registerListenerSubscription(String propKey) {
		SubscriptionManager manager = SubscriptionManager.getInstance();
		manager.registerObserver(propKey, new SubscriptionManager.SubscriptionStatusObserver() {
			@Override
			public boolean onSubscriptionStatusChanged(int event) {
				switch(event) {
					case 2000:
						setThirdPartyLicenseStatus(true);
						break;
					case 2002:
					case 2003:
						setThirdPartyLicenseStatus(false);
						break;
					default:
						break;
				}
				return false;
			}
		});
	}
}
