/*
 * Runs a settings screen that turns the anti-theft block on or off, opens the intruder image
 * gallery and toggles the intruder service. Turning the block on needs device-admin rights. If
 * they are active, activateAntiTheft stores the flag at once. If not, DeviceAdminActivity is
 * started and onActivityResult finishes the job on RESULT_OK. Each change to KEY_ENABLE_BLOCK in
 * the default shared preferences is followed by starting ParentalService, and most changes also
 * start a worker thread that posts the new state to the server. onResume brings the stored flag
 * back in line with the current admin status. onBackPressed can keep the user on a dialog while
 * the intruder service is on and no e-mail address is stored.
 */
package com.syviNia.antiTheftCloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.syviNia.additional.ContactDetails;
import com.syviNia.additional.IntruderImages;
import com.syviNia.common.DeviceAdminActivity;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.help.MainHelp;
import com.syviNia.license.EscanException;
import com.syviNia.license.EscanServerCommunication;
import com.syviNia.mainTab.R;
import com.syviNia.parental.ParentalService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Block extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	public CheckBoxPreference chkEnable;
	/**
	 * Key of the block checkbox and of the flag that EnterAntiLost1 also writes; true means the
	 * block is active.
	 */
	public static final String KEY_ENABLE_BLOCK = "block_state";
	/**
	 * Extra put on the home selector intent. EnterAntiLost1 turns the block on only when this
	 * extra is absent or false.
	 */
	public static final String IS_SIMWATCH_BLOCK = "is_sim_watch_block";

	Preference Gallery;
	CheckBoxPreference chkIntruder;
	SharedPreferences pref;

	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_ENABLE = 0;
	private static final int DIALOG_OTHER_IS_DEFAULT = 1;
	protected static final int CHECKBOX_ENABLED_REQUEST = 1001;
	private static final int DIALOG_SETTINGS = 2;
	/**
	 * Package name placed into the app-details settings intent of DIALOG_OTHER_IS_DEFAULT.
	 */
	private String currentHomePagePassed = "";
	/**
	 * Set by isMyLauncherDefault to the package that owns HOME when that package is not this app.
	 */
	private static String currentHomePackage = "";
	/**
	 * Filled in by antiTheftStatusRunnable on its worker thread just before the message is built.
	 */
	String IMEIID;
	String macAddress;

	/**
	 * Request code for DeviceAdminActivity, matched in onActivityResult.
	 */
	public static final int RC_ANTITHEFT = 1002;
	/**
	 * Sent as the last field of the status message: 1 when the block is on, -1 when it is off.
	 */
	private static final int ANTI_THEFT_STATE_ENABLE = 1;
	private static final int ANTI_THEFT_STATE_DISABLE = -1;

	OnPreferenceClickListener Gallery_listener = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {

			Intent intent = new Intent(Block.this, IntruderImages.class);
			startActivity(intent);
			// Returning false leaves the click unconsumed, so any default handling for the
			// preference still runs.
			return false;

		}
	};

	/**
	 * Builds the status message and posts it. It runs on a separate thread because Android refuses
	 * network I/O on the main thread.
	 */
	private final Runnable antiTheftStatusRunnable = new Runnable() {

		public void run() {

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Block.this);

			String lic_key = sharedPreferences.getString("ktlk", "UNKNOWN");
			TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			IMEIID = telManager.getDeviceId();

			// A null or empty identifier becomes "UNKNOWN", so every field of the message is
			// non-empty; other values are upper-cased.
			if (IMEIID == null || IMEIID.length() == 0) {
				IMEIID = "UNKNOWN";
			} else
				IMEIID = IMEIID.toUpperCase();

			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();

			if (macAddress == null || macAddress.length() == 0) {
				macAddress = "UNKNOWN";
			} else
				macAddress = macAddress.toUpperCase();

			String parameters = "";

			// The fields are joined by '{' after a leading 4. For example, identifiers "AB12",
			// "00:11" and key "K" with the block on give "4{AB12{00:11{K{1".
			if (sharedPreferences.getBoolean(KEY_ENABLE_BLOCK, false)) {
				parameters = "4{" + IMEIID + "{" + macAddress + "{" + lic_key
						+ "{" + ANTI_THEFT_STATE_ENABLE;
				WriteLogToFile.write_general_log("Parameters = " + parameters, Block.this);

			} else {
				parameters = "4{" + IMEIID + "{" + macAddress + "{" + lic_key
						+ "{" + ANTI_THEFT_STATE_DISABLE;

				WriteLogToFile.write_general_log("Parameters = " + parameters, Block.this);
			}

			WriteLogToFile.write_general_log("Block - Sending Anti Theft Parameters - " + parameters, Block.this);

			EscanServerCommunication communicator = new EscanServerCommunication(
					Block.this);

			try {

				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The whole message travels as one POST form field named "action".
				nameValuePairs.add(new BasicNameValuePair("action", parameters));

				String response = communicator
						.communicate(
								"https://db.antitheft.example/mwscnew/chkatservices1.asp",
								nameValuePairs,
								EscanServerCommunication.POST);

				WriteLogToFile.write_general_log("Block - Sending Anti Theft Status" + response, Block.this);

			}

			catch (EscanException e) {

				WriteLogToFile.write_general_log("Block - Sending Anti Theft Status failed " + e.getMessage(), Block.this);
			}

		}

	};

	/**
	 * Starts a new thread on each call. The flag is read when the thread runs, so the state sent
	 * is whatever is stored at that moment.
	 */
	public void Send_AntiTheft_State_To_Server() {

		Thread antiTheftStatusThread = new Thread(antiTheftStatusRunnable);
		antiTheftStatusThread.start();
	}

	/**
	 * Chooses its path from the stored flag, not from newValue. A stored true means the user is
	 * turning the block off; anything else means the user is turning it on.
	 */
	OnPreferenceChangeListener EnableChangeListener = new OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(Block.this);
			boolean state = pref.getBoolean(KEY_ENABLE_BLOCK, false);
			if (state) {

				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(KEY_ENABLE_BLOCK, false);
				// commit() writes synchronously, so ParentalService and the worker thread started
				// next already see false.
				editor.commit();

				Intent parentalService = new Intent(Block.this,
						ParentalService.class);
				startService(parentalService);

				Send_AntiTheft_State_To_Server();
			}

			else {
				DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
				ComponentName mDeviceAdmin = new ComponentName(Block.this,
						DeviceAdminEscanReceiver.class);

				// The block is turned on only while DeviceAdminEscanReceiver is an active admin;
				// otherwise the user is first asked to grant admin rights.
				boolean isAdminActive = mDPM.isAdminActive(mDeviceAdmin);
				if (isAdminActive) {

					activateAntiTheft();
				} else {
					Intent intent = new Intent(Block.this,
							DeviceAdminActivity.class);
					startActivityForResult(intent, RC_ANTITHEFT);
				}
			}
			// Returning true accepts the change, so the checkbox takes newValue.
			return true;
		}

		// Reports true whenever any active network info exists, whether or not that network is
		// connected.
		private Boolean CheckInternetConnection() {
			ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

			if (activeNetwork == null) {
				return false;
			} else
				return true;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

		// Only RESULT_OK turns the block on. After a refusal, onResume finds the admin inactive
		// and clears the checkbox and flag if the flag reads true.
		case RC_ANTITHEFT:
			if (resultCode == RESULT_OK)
				activateAntiTheft();

			break;

		}
	}

	/**
	 * EnterAntiLost1 must be enabled to take part in HOME resolution, so it is enabled only for
	 * the lookup and is always left disabled afterwards. The method returns true only when HOME
	 * resolves to this app's package. A resolution to "android" means the system chooser, so no
	 * default is set.
	 */
	public static boolean isMyLauncherDefault(Context context) {
		boolean retVal = true;
		PackageManager pckManager = context.getPackageManager();
		ComponentName componentName = new ComponentName(context,
				EnterAntiLost1.class);

		// Temporarily enable the launcher component to resolve the default home
		pckManager.setComponentEnabledSetting(componentName,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		Intent selector = new Intent(Intent.ACTION_MAIN);
		selector.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo res = context.getPackageManager().resolveActivity(selector,
				PackageManager.MATCH_DEFAULT_ONLY);

		pckManager.setComponentEnabledSetting(componentName,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);

		// No default set, or another app is the default home
		if (res == null || res.activityInfo.packageName.equals("android")) {
			retVal = false;
		} else {
			if (!res.activityInfo.packageName.equals(context.getPackageName())) {
				currentHomePackage = res.activityInfo.packageName;
				retVal = false;
			}
		}
		return retVal;
	}
	public void HomeDialogCancleListener(){
		
	}

	/**
	 * Unchecks the box, clears the flag and restarts ParentalService so the service picks up the
	 * off state.
	 */
	public void okBackKeyPress() {
		chkEnable.setChecked(false);

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(Block.this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_ENABLE_BLOCK, false);
		editor.commit();

		Intent parentalService = new Intent(Block.this, ParentalService.class);
		startService(parentalService);
	
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.ant_theft_block);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		chkEnable = (CheckBoxPreference) findPreference(KEY_ENABLE_BLOCK);
		// The checkbox and EnableChangeListener use the same key, so the stored flag and the
		// checkbox stay in step.
		chkEnable.setOnPreferenceChangeListener(EnableChangeListener);

		Gallery = findPreference("gallery");
		Gallery.setOnPreferenceClickListener(Gallery_listener);

		chkIntruder = (CheckBoxPreference) findPreference("indruder_state");
		chkIntruder
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Mirrors the intruder checkbox into IS_INTRUDER_SERVICE_ON, which
						// onBackPressed reads; the checkbox itself persists under
						// "indruder_state".
						boolean value = (Boolean) newValue;

						SharedPreferences.Editor edit = preference.getEditor();
						edit.putBoolean("IS_INTRUDER_SERVICE_ON", value);
						edit.commit();
						return true;
					}
				});
	}

	/**
	 * Called from EnableChangeListener when admin rights are already active, and from
	 * onActivityResult once they are granted.
	 */
	public void activateAntiTheft() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(Block.this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_ENABLE_BLOCK, true);
		editor.commit();

		Intent parentalService = new Intent(Block.this, ParentalService.class);
		startService(parentalService);
		
		Send_AntiTheft_State_To_Server();	
		
	}

	/**
	 * Builds each dialog on its first showDialog call; the activity keeps the dialog for later
	 * calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_ENABLE:
			builder.setTitle(R.string.escan_mobile_security_t);
			builder.setMessage(R.string.default_home_screen_message_t);
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Enables EnterAntiLost1 so that it appears as a HOME candidate, then
							// opens HOME so the user can pick it.
							final PackageManager pm = getPackageManager();
							final ComponentName cn = new ComponentName(
									Block.this, EnterAntiLost1.class);
							pm.setComponentEnabledSetting(cn,
									PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
									PackageManager.DONT_KILL_APP);
							Intent selector = new Intent(Intent.ACTION_MAIN);
							selector.addCategory(Intent.CATEGORY_HOME);
							selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							selector.putExtra(IS_SIMWATCH_BLOCK, false);

							startActivityForResult(selector,
									CHECKBOX_ENABLED_REQUEST);
							Log.v("SMSBROADCAST", "ertrtrrtretrt");

						}
					});
			// With no cancel option, the user must press OK to leave the dialog.
			builder.setCancelable(false);

			dialog = builder.create();
			break;
		case DIALOG_OTHER_IS_DEFAULT:
			builder.setTitle(getString(R.string.escan_mobile_security_t));
			builder.setMessage(R.string.to_enable_block_set_default_t);
			builder.setPositiveButton(R.string.settings,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// API 9 and later have a public app-details action with a package:
							// URI. Older releases open InstalledAppDetails directly, with the
							// package name under "pkg" on API 8 and under
							// "com.android.settings.ApplicationPkgName" before that.
							int sdkVersion = Build.VERSION.SDK_INT;
							Intent settingsIntent = new Intent();
							if (sdkVersion >= 9) {
								settingsIntent
										.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								settingsIntent.setData(Uri.parse("package:"
										+ currentHomePagePassed));
								startActivity(settingsIntent);
							} else {
								String appPkgName = (sdkVersion == 8 ? "pkg"
										: "com.android.settings.ApplicationPkgName");
								settingsIntent.setAction(Intent.ACTION_VIEW);
								settingsIntent
										.setClassName(
												"com.android.settings",
												"com.android.settings.InstalledAppDetails");
								settingsIntent.putExtra(appPkgName,
										currentHomePagePassed);
								startActivity(settingsIntent);
							}

						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dismissDialog(DIALOG_OTHER_IS_DEFAULT);
						}
					});

			dialog = builder.create();
			break;
		case DIALOG_SETTINGS:
			builder.setIcon(R.drawable.logo_notification);
			builder.setTitle(R.string.personal_security_settings_not_configured);
			builder.setMessage(getString(R.string.alternate_mobile_number_is_not_configured_in_additional_alternate_contacts_details));
			builder.setPositiveButton(R.string.configure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismissDialog(DIALOG_SETTINGS);
							Intent i = new Intent(Block.this,
									ContactDetails.class);
							startActivity(i);
						}

					});
			// Cancel turns off both intruder keys, so the checkbox shows unchecked next time, and
			// then leaves the screen.
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							SharedPreferences.Editor edit = pref.edit();
							edit.putBoolean("IS_INTRUDER_SERVICE_ON", false);
							edit.putBoolean("indruder_state", false);
							edit.commit();
							finish();

						}

					});
			dialog = builder.create();
			break;

		}
		return dialog;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

	}

	public void onBackPressed() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(Block.this);
		// The user may leave freely unless the intruder service is on with no e-mail address
		// stored. A missing address reads as "" and makes this screen show DIALOG_SETTINGS instead
		// of closing.
		boolean value = prefs.getBoolean("IS_INTRUDER_SERVICE_ON", false);
		if (value) {
			String str_email = prefs.getString("email_simwatch_address", "");
			if (str_email.equals("")) {
				showDialog(DIALOG_SETTINGS);

			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_help, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.icontext:
			Intent i = new Intent(this, MainHelp.class);
			// The help screen receives a raw resource id under "raw_id".
			i.putExtra("raw_id", R.raw.anti_theft_tablet);
			startActivity(i);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
	
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Block.this);
		boolean state = pref.getBoolean(KEY_ENABLE_BLOCK, false);
		// If the user revoked admin rights in system settings, the block is switched off locally
		// and the off state is reported to the server.
		if (state) {
		
			DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName mDeviceAdmin = new ComponentName(Block.this, DeviceAdminEscanReceiver.class);

			boolean isAdminActive = mDPM.isAdminActive(mDeviceAdmin);
			if (!isAdminActive) {
				chkEnable.setChecked(false);

				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(KEY_ENABLE_BLOCK, false);
				editor.commit();
				
				Send_AntiTheft_State_To_Server();	
			}

		}
		else {
			// Keeps the checkbox unchecked whenever the stored flag is false.
			chkEnable.setChecked(false);
		}
	}

}
