/*
 * Drives the app's main screen, a column of collapsible feature tabs (antivirus, call and SMS
 * filter, backup, parental lock, anti-theft and others) whose summaries and enabled states come
 * from shared preferences. onCreate registers two progress receivers, records system apps once and
 * builds the views through setUI; onResume then checks the stored license, refreshes every tab
 * summary and re-enables clicks. Click handlers read the admin-login flag from the "ADMIN"
 * preferences to choose between AdminDialog, a child page or a service. The isClickable guard, the
 * open-tab marker OpndTab and the static TRLPRD flag are shared by the handlers. onDestroy
 * unregisters the receivers and clears the admin login.
 */
package com.syviNia.mainTab;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lantavia.antimalware.Version;
import com.syviNia.additional.AdditionalActivity;
import com.syviNia.additional.Intruder_Security;
import com.syviNia.antiTheftCloud.Block;
import com.syviNia.antiTheft.Data_wipe_preference;
import com.syviNia.antiTheft.Locate;
import com.syviNia.antiTheft.SIMWatchPreference;
import com.syviNia.antiTheftCloud.AntiTheft_LoginActivity;
import com.syviNia.antiTheftCloud.GoogleSignInPopUp;
import com.syviNia.antivirus.ArcProgress;
import com.syviNia.antivirus.Folder_Scan_Activity;
import com.syviNia.antivirus.InformationPopUpActivity;
import com.syviNia.antivirus.InternetConnectionPopUp;
import com.syviNia.antivirus.ScanService;
import com.syviNia.antivirus.ScanTimeActivity;
import com.syviNia.antivirus.Scan_Schedule_Pref_Activity;
import com.syviNia.antivirus.UpdateService;
import com.syviNia.antivirus.UpdaterThread;
import com.syviNia.backup.ContactBackupPopUpActivity;
import com.syviNia.backup.SMSbackupDBActivity;
import com.syviNia.common.AccessibilityPermisionActivity;
import com.syviNia.common.CustomizableClass;
import com.syviNia.common.DeviceAdminActivity;
import com.syviNia.common.DeviceAdminEscanReceiver;
import com.syviNia.common.DevicePermisionActivity;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.help.MainHelp;
import com.syviNia.license.EnDecode;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.KeyData;
import com.syviNia.license.License;
import com.syviNia.login.Initonupgrade;
import com.syviNia.login.Login;
import com.syviNia.parental.ApplicationList;
import com.syviNia.parental.ParentalService;
import com.syviNia.parental.WebsiteTypeList;
import com.syviNia.parentalcontrol.events.MyAccessibilityService;
import com.syviNia.parentalcontrol.utils.PackageUtils;
import com.syviNia.privacy.CategoryWisePrivacyActivity;
import com.syviNia.smsncallFilter.blacklistMainPage;
import com.syviNia.smsncallFilter.mainFilterPage;
import com.syviNia.smsncallFilter.whitelistMainPage;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Deprecation warnings are suppressed because the class relies on managed dialogs (showDialog and
 * onCreateDialog), getLastNonConfigurationInstance, setBackgroundDrawable and the Date hour,
 * minute and day getters.
 */
@SuppressWarnings("deprecation")
public class EScanAntivirusMainActivity extends Activity {
	/* Main activity for eScan Antivirus App 
	* Platform is <b>Android</b>*/
	final Context appContext = this;
	/**
	 * Collects the message shown when the database directory cannot be created; onResume hides it
	 * again once an update date has been recorded.
	 */
	private TextView tvError;
	private Cursor contactCursor;
	private ImageView ivHelp;
	static final String TAG = "EScanAntMainActivity";
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog; DIALOG_SCANNING builds
	 * nothing and returns null.
	 */
	static final int DIALOG_SCAN_SELECTOR = 0;
	static final int DIALOG_SCANNING = 1;
	private static final int DIALOG_PARENTAL_MODE = 2;
	private static final int REQUEST_CODE_FOR_RESTORE_CONTACTS=1000;
	/**
	 * Compared with the resultCode, not the requestCode, in the ADMIN_RESULT branch of
	 * onActivityResult; a match finishes this activity.
	 */
	private static final int REQUEST_CODE_FOR_UPDATE=2000;
	/**
	 * Request code used for child pages launched while the admin flag is true; when such a page
	 * returns, onActivityResult writes the flag true again. Launches that are not admin use 1234,
	 * which onActivityResult ignores.
	 */
	public static final int ADMIN_LOGIN_STATUS = 1200;
	public static final int ADMIN_RESULT = 2107;
	/**
	 * Broadcast actions that onCreate registers mReceiverScan and mReceiver for; senders put the
	 * progress text in the "some_msg" extra.
	 */
	public static final String COM_SCAN_RECEIVER = "com.scan.receiver";
	public static final String COM_UPDATE_RECEIVER = "com.update.receiver";
	private static final String updateURL = "http://upgrade.lantavia.com/av32bit-arm";
	/**
	 * Set in setUI to this app's cache directory path; being static it keeps the last value
	 * written by any instance.
	 */
	public static String tempPath;
	/**
	 * Flag cleared when the license is invalid, expired or suspended.
	 */
	public static boolean TRLPRD = true;
	/**
	 * Cancelled in onDestroy when non-null, interrupting any run still in progress.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	AlertDialog alertDialog;
	/**
	 * Tab layouts on the main page.
	 */
	public LinearLayout antivirus, privacyProtection, callAndSms, backup, optimization,
			 privacyAdvisor, additional, antiTheftCloud, parentalLock, antiTheft; 
	/**
	 * Admin preferences.
	 */
	public SharedPreferences getPref;
	/**
	 * Button on main page.
	 */
	private Button btnMode, btnBlock, btnBlacklist, btnWhitelist,
			btnLockWatch, btnRestore, btnUpdate, btnBackup, btnAddition, btnWipeData, btnSimWatch, btnGPSFind;

	/**
	 * Same key as the "block_state" literal that onResume reads and SetModuleOff clears.
	 */
	public static final String BLOCK_STATE = "block_state";
	/**
	 * Written true by adminClick just before the Login page opens.
	 */
	public static final String ADMINPREF = "Adminclick";
	/**
	 * Boolean key in the "ADMIN" preference file that marks an admin session; written true when
	 * ADMIN_LOGIN_STATUS pages return and written false in onDestroy.
	 */
	public static final String ADMINLOGIN = "adminlogin";
	public static final String IS_BLOCKED = "is_blocked";
	public static final String BLOCK_STATE_SIM_WATCH = "block_state_sim_watch";
	public static final int RC_ANTITHEFT_LOGIN = 1001;
	/**
	 * Default-preference key for the virus database directory that setUI creates when it is
	 * missing.
	 */
	public static final String DATABASE_PATH = "databasePath";
	/**
	 * Mirrors whether parental control is on; the mode dialog, SetModuleOff and the license-error
	 * paths write it with "parental_mode".
	 */
	public static final String PARENTAL_LOCK_STATE = "parentalLockState";
	/**
	 * Progress dialog shown while GCM registration is pending; both its cancel listener and
	 * mHandleMessageReceiver remove the registration receiver.
	 */
	private static final int DIALOG_PROGRESS = 3;
	Object obj = new Object();
	/**
	 * Tab markers stored in OpndTab; setUI re-clicks the antivirus, call and SMS, backup and
	 * parental lock tabs when one of these comes back after a configuration change.
	 */
	private final static String OPEN_TAB_ANTIVIRUS = "antivirus";
	private final static String OPEN_TAB_CALL_AND_SMS = "call&sms";
	private final static String OPEN_TAB_BACKUP = "backup";
	private final static String OPEN_TAB_PARENTALLOCK = "parentalLock";
	private final static String OPEN_TAB_ANTITHEFT = "antiTheft";
	/**
	 * Keys of the Bundle built in onRetainNonConfigurationInstance and read back in setUI.
	 */
	private final static String KEY_OPEN_TAB = "KeyOpenTab";
	private final static String KEY_VERIFY_DB = "KeyVerifyDB";

	/**
	 * Marker of the currently expanded tab; an empty value means none is open, so onBackPressed
	 * finishes the activity instead of collapsing.
	 */
	String OpndTab = "";
	/**
	 * Default-preference flag set after the one-time pass in onCreate that records system
	 * packages.
	 */
	public static final String  FLAG_TO_SET_SYSTEM_APP="flag_to_set_system_app";
	private Button btnScan,btnParentalMode;
	SharedPreferences pref;
	/**
	 * Guard against double taps: handlers set it false before launching a page, and onResume sets
	 * it true again when this screen returns. Paths that open no new page, such as starting the
	 * update service, reset it at once.
	 */
	private boolean isClickable = true;
	private String data = "";
	private UpdaterThread updaterThread = null;
	/**
	 * flag use to identify the verify DB of Scan or Update.
	 */
	private boolean isScanEnabled = false;
	/**
	 * Registers the receivers and builds the UI first, because the permission checks that follow
	 * only start other activities on top of this one. Several prompts (accessibility, usage
	 * access, device admin) can be stacked in a single create.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.v(TAG, "onCreate()");
		WriteLogToFile.write_general_log("EScanAntivirusMainActivity - create", this);
		super.onCreate(savedInstanceState);
		// initialize eScan default preference
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// receiver for update progress
		IntentFilter intentFilter = new IntentFilter(
				COM_UPDATE_RECEIVER);
		// Each registerReceiver here is paired with an unregisterReceiver in onDestroy; both
		// happen once per instance, so the pairs stay balanced.
		registerReceiver(mReceiver, intentFilter);
		
		 intentFilter = new IntentFilter(
				COM_SCAN_RECEIVER);
		registerReceiver(mReceiverScan, intentFilter);
		// mark the installed system applications once
		if(!pref.getBoolean(FLAG_TO_SET_SYSTEM_APP, false))
		{	
			try {
				// Records every system package once in "applicationPreference", storing the
				// package name as a key with value true.
				SharedPreferences mypref = getSharedPreferences(
						"applicationPreference", Context.MODE_PRIVATE);
				int i = 0;
				PackageManager pm = getPackageManager();
				// Flag 0 asks for all installed applications without extra metadata.
				List<ApplicationInfo> ai = pm.getInstalledApplications(0);

			    while(ai.size() > i){
			        ApplicationInfo ap = ai.get(i);
		        // FLAG_SYSTEM is the lowest bit, so masking and comparing with 1 selects system
		        // apps; for example flags 0x81 give 1 and the package is recorded. Packages
		        // already present as keys are skipped, so stored values are never overwritten.
		        if(((ap.flags & (ApplicationInfo.FLAG_SYSTEM)) == 1) && (!mypref.contains(ap.packageName)==true))
		        {
		        	// Each package gets its own edit and a synchronous commit, so the ones
		        	// recorded before an exception stay saved.
		        	Editor prefed = mypref.edit();
		        	prefed.putBoolean(ap.packageName, true);
		        	prefed.commit();
		        	i++;
		        	continue;
		        }
		            i++;
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
		    // The flag is set even if the loop threw, so this pass runs only once per install.
		    Editor edit=pref.edit();
	        edit.putBoolean(FLAG_TO_SET_SYSTEM_APP, true);
	        edit.commit();
		}
        
		
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

		// Component of this app's device-admin receiver, checked below to decide whether the admin
		// prompt is needed.
		ComponentName devicePolicyManagerAdminReceiverComnponentName = new ComponentName(this, DeviceAdminEscanReceiver.class);
		
		// show ui
		setUI(savedInstanceState);

		// check whether accessibility is enabled for parental control
		if(Build.VERSION.SDK_INT >=23) {
			// On API 23 and later, opens the accessibility prompt unless this app's service
			// appears in the enabled accessibility list.
			if (!isAccessibilitySettingsOn(getApplicationContext())) {
				Intent i = new Intent(EScanAntivirusMainActivity.this, AccessibilityPermisionActivity.class);
				startActivity(i);
			}
		}
		if(Build.VERSION.SDK_INT >=21)
		{
			// On API 21 and later, PackageUtils decides whether the app blocking feature still
			// lacks a permission; if so the permission page opens.
			if(PackageUtils.needPermissionForBlocking(this)==true)
			{
				Intent i = new Intent(EScanAntivirusMainActivity.this, DevicePermisionActivity.class);
				startActivity(i);
			}
		}

		// Stores "isCallBackStart" as whether device admin is active on every create: false
		// together with the admin prompt, true otherwise.
		if(devicePolicyManager.isAdminActive(devicePolicyManagerAdminReceiverComnponentName) == false)
        {
			Editor edit = pref.edit();
			edit.putBoolean("isCallBackStart", false);
			edit.commit();
            Intent intent = new Intent(EScanAntivirusMainActivity.this,DeviceAdminActivity.class);
            startActivity(intent);
        }
        else
        {
			Editor edit = pref.edit();
			edit.putBoolean("isCallBackStart", true);
			edit.commit();
        }

        // set animation on updater if its is running(download in progress)
        LinearLayout ActivityLayer = (LinearLayout) findViewById(R.id.ActivityLayer);
		// Keeps the updater icon spinning if the update progress layer is already visible; the
		// same setup runs again in onResume.
		if (ActivityLayer.isShown()) {
			ImageView myImage = (ImageView) findViewById(R.id.UpdaterImageView);
			
			// One turn per 1000 ms around the view's centre (0.5 of its width and height), linear
			// and repeated forever until the view's animation is replaced.
			RotateAnimation ranim = new RotateAnimation(0 , 360f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f
				);
			//Setup anim with desired properties
			ranim.setDuration(1000);
			ranim.setInterpolator(new LinearInterpolator());
			ranim.setRepeatCount(Animation.INFINITE);
			ranim.setRepeatMode(Animation.RESTART);

			//Start animation
			myImage.startAnimation(ranim);
		}
	}
	/**
	 * Function to call on scan button click for showing scan popup menu
	 * @param view
	 */
	public void scanButtonClick(View view) {
		WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - scanButtonClick", this,0);
		WriteLogToFile.write_scanning_log("The anti-malware SDK version is "+ Version.getVersionString(),this);
		// UpdateService.isRunning is a static flag; while an update runs, a toast replaces the
		// scan dialog so scan and update never start together from here.
		if (UpdateService.isRunning) {
			String msg =getString(
							R.string.scan_skipped_due_to_update_in_progress);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		} else {
			// The first showDialog call builds the dialog through onCreateDialog; later calls show
			// the same cached instance.
			showDialog(DIALOG_SCAN_SELECTOR);
		}
	}
	/**
	 * Opens the scan schedule settings, or the admin dialog when not logged in as admin.
	 * @param view
	 */
	public void additionalButtonClick(View view) {
		WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - additionalButtonClick", this,0);
		// The admin flag is re-read from the "ADMIN" file; without it AdminDialog opens and
		// isClickable is left untouched.
		getPref = getSharedPreferences("ADMIN", Context.MODE_PRIVATE);
	      Boolean  adminFlag = getPref.getBoolean(ADMINLOGIN, false);
	      if(!adminFlag){
					Intent intent = new Intent(this, AdminDialog.class);
					startActivity(intent);
		  } else {
			// With admin rights the schedule page opens once; isClickable stays false until
			// onResume runs again.
			if (isClickable) {
				setIsClickable(false);
				Intent myIntent = new Intent(EScanAntivirusMainActivity.this,
						Scan_Schedule_Pref_Activity.class);

				this.startActivity(myIntent);
			}
		}
	}
	/**
	 * Function to call on click of Update Button
	 * @param view
	 */
	public void updateButtonClick(View view) {
		WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - updateButtonClick", this,0);
		if (isClickable) {
			setIsClickable(false);
			// While a scan runs, an information popup opens and isClickable remains false until
			// this screen resumes.
			if(ScanService.isRunning()){
				Intent newIntent = new Intent(EScanAntivirusMainActivity.this, InformationPopUpActivity.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(newIntent);
				
			}else{
				// Otherwise UpdateService starts with "type" 0 and clicks are re-enabled at once,
				// since no new page covers this screen.
				Intent newIntent = new Intent(EScanAntivirusMainActivity.this, UpdateService.class);
				newIntent.putExtra("type", 0);
				startService(newIntent);
				setIsClickable(true);
			}
		}
	}
	/**
	 * Overridden function used to inflate menu xml in Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - option create", this,0);
		MenuInflater inflater = getMenuInflater();
		// Inflates R.menu.menu_help; its R.id.icontext item is handled in onOptionsItemSelected.
		inflater.inflate(R.menu.menu_help, menu);
		return true;
	}
	
	
	/**
	 * Function to call on click of Help Button
	 * @param view
	 */
	
	public void onHelpClick(View view){
		WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - help click", this,0);
		// Admin sessions get ADMIN_LOGIN_STATUS as request code, so the admin flag is written true
		// again when help closes; other sessions use 1234, which is ignored.
		if(isClickable){

			setIsClickable(false);
     		Intent  helpIntent = new Intent(EScanAntivirusMainActivity.this, MainHelp.class);
     		helpIntent.putExtra(MainHelp.RAW_ID, R.raw.help_main);
		    Boolean value = getPref.getBoolean(ADMINLOGIN, false);
		    if(value){
		    	this.startActivityForResult(helpIntent, ADMIN_LOGIN_STATUS);
	     	} else {
				this.startActivityForResult(helpIntent, 1234);
	     	}
		}
	}
	/**
	 * Function to call on selecting the Help menu item
	 * @param item
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		WriteLogToFile.write_general_log("EScanAntivirusMainActivity - option select menu", this);
		// The help item repeats onHelpClick; every item id makes this method return true.
		switch (item.getItemId()) {
		case R.id.icontext:
			if(isClickable){
				setIsClickable(false);
	     		Intent  helpIntent = new Intent(EScanAntivirusMainActivity.this, MainHelp.class);
	     		helpIntent.putExtra(MainHelp.RAW_ID, R.raw.help_main);
	     		Boolean value = getPref.getBoolean(ADMINLOGIN, false);
	     		
	     		if(value){
		     		this.startActivityForResult(helpIntent, ADMIN_LOGIN_STATUS);
		     	} else {
					this.startActivityForResult(helpIntent, 1234);
		     	}
			}
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Creating Dialog box for scan option 
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		WriteLogToFile.write_general_log("EScanAntivirusMainActivity - dialog create", this);
		// Builds each managed dialog once per id; the dialog is then cached and reused by
		// showDialog.
		switch (id) {
		case DIALOG_SCAN_SELECTOR:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.scan_area) + " : ");
			// The position in R.array.scan_item selects the action below: 0 full scan, 1 folder
			// scan, 2 memory scan.
			final String scan_item[] = getResources().getStringArray(R.array.scan_item);
			builder.setNeutralButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(R.string.resume));
							((AlertDialog)dialog).show();
						}
					});
			// Picking an item closes the list and starts the matching scan.
			builder.setItems(scan_item,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							PreferenceManager
									.getDefaultSharedPreferences(
											EScanAntivirusMainActivity.this.appContext)
									.getString(
											EScanAntivirusMainActivity.DATABASE_PATH,
											"not found");
							switch (which) {
							case 0:
								WriteLogToFile.write_general_default_log("Full Scan Dialog onClick", appContext,0);
								// A full scan is sent to ScanService with "scan_type" 0 and
								// "command" 0 in one Bundle.
								Intent newIntent = new Intent(EScanAntivirusMainActivity.this.appContext, ScanService.class);
							 	Bundle bundle = new Bundle();
							 	bundle.putInt("scan_type",0);
							 	bundle.putInt("command",0);
							 	newIntent.putExtras(bundle);
							 	startService(newIntent);
								break;
							case 1:
								WriteLogToFile.write_general_default_log("Folder Scan Dialog onClick", appContext,0);
								 // Folder scans choose the folder in Folder_Scan_Activity, started
								 // with the admin-dependent request code like the other child
								 // pages.
								 path = "Folder Scan";
								 Intent myIntent = new Intent(EScanAntivirusMainActivity.this.appContext,Folder_Scan_Activity.class);
								 Boolean value = getPref.getBoolean(ADMINLOGIN, false);
								 if(value){
								 EScanAntivirusMainActivity.this.startActivityForResult(myIntent, ADMIN_LOGIN_STATUS);
							 	} else {
								 EScanAntivirusMainActivity.this.startActivityForResult(myIntent, 1234);
							 	}
								break;
							
							case 2:
								WriteLogToFile.write_general_default_log("Memory scan Dialog onClick", appContext,0);
								// A memory scan uses the same ScanService request with "scan_type"
								// 2.
								Intent newIntent1 = new Intent(EScanAntivirusMainActivity.this.appContext, ScanService.class);
							 	Bundle bundle1 = new Bundle();
							 	bundle1.putInt("scan_type",2);
							 	bundle1.putInt("command",0);
							 	newIntent1.putExtras(bundle1);
							 	startService(newIntent1);
								break;
							}
						}
					});
			return builder.create();
		
		case DIALOG_PROGRESS:

			 // Indeterminate and cancelable; its message tells the user that registration with the
			 // server is running.
			 ProgressDialog progressDialog = ProgressDialog.show(EScanAntivirusMainActivity.this, null, getString(R.string.registering_to_server), true, true);
		        /**
		         * To listen for the "Cancel" button click event of the progress dialog.
		         */
		        progressDialog.setOnCancelListener(new OnCancelListener() {
		            @Override
		            public void onCancel(DialogInterface dialog) {
		                /**
		                 * To dismiss the registering receiver
		                 */
		                unregisterReceiver(mHandleMessageReceiver);
		            }
		        });
		        return progressDialog;
		case DIALOG_SCANNING:
			
			// No dialog is built for this id, so showDialog(DIALOG_SCANNING) shows nothing.
			return null;
			
		case DIALOG_PARENTAL_MODE:
		{
		AlertDialog.Builder modeBuilder = new AlertDialog.Builder(this);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored mode (0 to 3) preselects the matching radio item.
		int mode = prefs.getInt("parental_mode", 0);
		modeBuilder.setSingleChoiceItems(
									  R.array.parental_modes
									, mode
									, new OnClickListener()
					{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent ServiceIntent = new Intent(
							EScanAntivirusMainActivity.this,
							ParentalService.class);
					boolean state = false;
					int resource = R.string.off;
					// Maps the choice to service state and label: 0 stops protection (off); 1
					// website, 2 application and 3 both all start it.
					switch (which) {
					case 0:
						state = false;
						resource = R.string.off;
						break;
					case 1:
						state = true;
						resource = R.string.website;
						break;
					case 2:
						state = true;
						resource = R.string.application1;
						break;
					case 3:
						state = true;
						resource = R.string.both;
						break;

					}
					// The service receives both the on or off state and the mode; the same pair is
					// saved so setUI can show the label on the next create.
					ServiceIntent.putExtra("isRunning", state);
					ServiceIntent.putExtra("parental_mode", which);
					startService(ServiceIntent);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(EScanAntivirusMainActivity.PARENTAL_LOCK_STATE, state);
					editor.putInt("parental_mode", which);
					editor.commit();

					WriteLogToFile.write_general_default_log("DIALOG_PARENTAL_MODE:" + getString(resource), appContext,0);
				((TextView)parentalLock.findViewById(R.id.txtvDBPrivacyProtectionCustom)).setText(getString(R.string.mode) + " : " + getString(resource));
				btnParentalMode.setText(getString(R.string.mode) + " : " + getString(resource));
				// dismissDialog keeps the cached dialog for reuse; isClickable is reset here
				// because onParentalModeClick cleared it before showing the dialog.
				dismissDialog(DIALOG_PARENTAL_MODE);
					setIsClickable(true);
				}
			});
		modeBuilder.setTitle(R.string.mode);
		modeBuilder.setNegativeButton(R.string.close, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialog(DIALOG_PARENTAL_MODE);
				setIsClickable(true);
			}
		});
		// Not cancelable, so the only exits are choosing a mode or Close, and both reset
		// isClickable.
		modeBuilder.setCancelable(false);
		return modeBuilder.create();
		}
	}
		
		
		// Unknown ids yield no dialog.
		return null;
	}

	/**
	 * Initially creating the UI for the Application and filling appropriate content
	 * wherever it is required.
	 * @param savedInstanceState
	 */
	public void setUI(Bundle savedInstanceState) {
		WriteLogToFile.write_general_log("EScanAntivirusMainActivity - setUI", this);
		 // Must run before any findViewById; onCreate calls this once, before the permission
		 // prompts.
		 setContentView(R.layout.main);

		 if(CustomizableClass.PRODUCT == CustomizableClass.Products.TOUCHMATE) {
			 ImageView imgToptitle = (ImageView) findViewById(R.id.imgToptitle);
			 imgToptitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_title_touchmate));
		 }
		findViewById(R.id.scrollview).getBackground().setDither(true);
		// Schedule defaults are seeded before setDefaultValues; with readAgain false the XML
		// defaults are applied only on the first run.
		setPreferencesOnFirstCall();
		PreferenceManager.setDefaultValues(this, R.xml.smsncallfilter_preferences, false);
		
		antivirus = (LinearLayout)findViewById(R.id.AntiVirusL);

		if(CustomizableClass.PRODUCT == CustomizableClass.Products.KARBONN)
			antivirus.setVisibility(View.GONE);

		// All tabs reuse the same child view ids, so FillLayouts fills title, summary, icon and
		// arrow of whichever tab it is given.
		FillLayouts(antivirus, getString(R.string.anti_virus), getString(R.string.database_out_of_date), R.drawable.antivirus_icon, R.drawable.arrow_down);

		privacyProtection = (LinearLayout)findViewById(R.id.PrivacyProtection);
		FillLayouts(
				privacyProtection, getString(R.string.privacy_protection), getString(R.string.protection_mode_set_to_normal), R.drawable.antivirus_icon,  R.drawable.arrow_down);


		antiTheft =  (LinearLayout)findViewById(R.id.antiTheft);
		FillLayouts(antiTheft, getString(R.string.anti_theft),getString(R.string.all_functions_disable), R.drawable.antitheft_tab_icon,  R.drawable.arrow_down);


		callAndSms =  (LinearLayout)findViewById(R.id. CallAndSmsFilter);
		FillLayouts(callAndSms, getString(R.string.call_sms_filter), getString(R.string.mode_both_lists), R.drawable.calltab, R.drawable.arrow_down);
		
		backup= (LinearLayout)findViewById(R.id.Backup);

		FillLayouts(backup, getString(R.string.backup), getString(R.string.backup_contacts_sms), R.drawable.backupimg, R.drawable.arrow_down);
		
		optimization = (LinearLayout)findViewById(R.id.optimization);

		FillLayouts(optimization, getString(R.string.optimization), getString(R.string.provides_memory_optimization), R.drawable.antivirus_icon, R.drawable.arrow_down);

		privacyAdvisor = (LinearLayout)findViewById(R.id.privacyAdvisor);
		// Arrow id 0 leaves these tabs without an arrow, since they open a page instead of
		// expanding in place.
		FillLayouts(privacyAdvisor, getString(R.string.privacy_advisor), getString(R.string.privacy_advisor_description), R.drawable.privacy_adviser, 0);

		additional = (LinearLayout)findViewById(R.id.Additional);
		FillLayouts(additional, getString(R.string.additional), getString(R.string.license_advanced_settings), R.drawable.additional_tab, 0);

		 antiTheftCloud = (LinearLayout)findViewById(R.id.Anti_Theft_Cloud);
		FillLayouts(antiTheftCloud, getString(R.string.anti_theft),"Control device through web", R.drawable.antivirus_icon, 0);

		if(CustomizableClass.PRODUCT == CustomizableClass.Products.ALPHAMART)
			antiTheftCloud.setVisibility(View.GONE);
		
		 ivHelp = (ImageView)findViewById(R.id.ivHelp);
		 ivHelp.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_help));
		 

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);	
		// When nothing is stored the default path text "not found" is used.
		String databasePath = prefs.getString(DATABASE_PATH, "not found");
		File  path = new File(databasePath);

		tvError = (TextView) findViewById(R.id.tvAntivirusError);
		 btnScan = (Button) findViewById(R.id.btnScan);
		 btnAddition = (Button) findViewById(R.id.btnAdditional);
		// mkdir creates only the last directory of the path; if it fails, the error is shown and
		// scan and additional settings are disabled.
		if (!path.exists()) {
			if (!path.mkdir()) {
				tvError.append(getString(
						R.string.cannot_create_path_download_update)
						+ databasePath + " - update not possible\n");
				tvError.setVisibility(View.VISIBLE);
				btnScan.setEnabled(false);
				btnAddition.setEnabled(false);
			}
		}
		
		// Find all the necessary buttons and other UI components
		
		 btnUpdate = (Button) findViewById(R.id.btnUpdate);
		 btnMode = (Button) findViewById(R.id.btnMode);
		// Placeholder mode label; onResume replaces it with the stored call and SMS filter mode.
		btnMode.setText(getString(R.string.mode) + " : "
				+ getString(R.string.mode_both_lists));
		 btnBlacklist = (Button) findViewById(R.id.btnBlackList);
		 btnWhitelist = (Button) findViewById(R.id.btnWhiteList);
		 btnBackup = (Button) findViewById(R.id.btnBackup);
		 btnRestore = (Button) findViewById(R.id.btnRestore);
		
		 btnParentalMode=(Button) findViewById(R.id.tBtnParentalLockMode);
			
			 btnBlock = (Button) findViewById(R.id. btnAntiTheftBlock);
			 btnLockWatch = (Button) findViewById(R.id. btnAntiTheftLockWatch);
			 btnWipeData = (Button) findViewById(R.id.btnAntiTheftDataWipe);
		     btnSimWatch = (Button) findViewById(R.id.btnAntiTheftSimWatch);
		     btnGPSFind = (Button) findViewById(R.id.btnAntiTheftGpsFind);
		    
		     // Turns the stored parental mode into its label, for example 2 gives
		     // R.string.application1; values outside 0 to 3 keep "off".
		     int mode = prefs.getInt("parental_mode", 0);
				 int resource = R.string.off;
				switch (mode) {
					case 0:
						resource = R.string.off;
						break;
					case 1:
						resource = R.string.website;
						break;
					case 2:
						resource = R.string.application1;
						break;
					case 3:
						resource = R.string.both;
						break;

				}
				
				// All anti-theft buttons start as off; onResume overwrites the ones whose
				// preference keys exist.
				btnBlock.setText(getString(R.string.block) + " : "
						+ getString(R.string.off));
				btnLockWatch.setText(getString(R.string.lock_watch) + " : "
						+ getString(R.string.off));
				 btnWipeData.setText(getString(R.string.wipe_data)+" : "
						+getString(R.string.off));
				 btnSimWatch.setText(getString(R.string.sim_watch)+" : "
							+getString(R.string.off));
				 btnGPSFind.setText(getString(R.string.gps_find)+" : "
							+getString(R.string.off));

		       parentalLock = (LinearLayout)findViewById(R.id.parentalLock);
			 FillLayouts(parentalLock, getString(R.string.parental_control), getString(R.string.mode) + " : " + getString(resource), R.drawable.parantal_lock_tab, R.drawable.arrow_down);
		btnParentalMode.setText(getString(R.string.mode) + " : " + getString(resource));
		tempPath = getCacheDir().getPath();
		// Non-null only when onRetainNonConfigurationInstance returned a Bundle just before a
		// configuration change.
		Bundle bundle = (Bundle) getLastNonConfigurationInstance();
		if (bundle != null) {
			if ((bundle.containsKey(KEY_OPEN_TAB))) {
				OpndTab = bundle.getString(KEY_OPEN_TAB);
			}
			// performClick runs the tab's click handler, so the same tab is expanded again; the
			// parental lock handler still checks the admin flag first.
			if (OpndTab.equals(OPEN_TAB_ANTIVIRUS)) {
				antivirus.performClick();
			} else if (OpndTab.equals(OPEN_TAB_CALL_AND_SMS)) {
				callAndSms.performClick();
			} else if (OpndTab.equals(OPEN_TAB_BACKUP)) {
				backup.performClick();
			} else if (OpndTab.equals(OPEN_TAB_PARENTALLOCK)) {
				parentalLock.performClick();
			}
			// Restores the enabled state of scan and additional settings; onResume can still
			// change btnAddition later.
			if ((bundle.containsKey(KEY_VERIFY_DB))) {
				isScanEnabled = bundle.getBoolean(KEY_VERIFY_DB);
				if (isScanEnabled) {
					btnScan.setEnabled(true);
					btnAddition.setEnabled(true);
				} else {
					btnScan.setEnabled(false);
					btnAddition.setEnabled(false);
				}
			}
		}
	}
	
	//variables based on layout
	private Cursor cursor;
	private String path;
	
	
	/**
	 * Function to backup Sms on call of onclick method on the UI.
	 * @param view
	 * @throws IOException
	 */
	public void backupSMS(View view) throws IOException {
		WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - Backup SMS", this,0);
		// Opens the SMS backup page with "type" "1"; restoreSMS opens the same page with "2".
		if (isClickable) {
			setIsClickable(false);
			Intent newIntent = new Intent(EScanAntivirusMainActivity.this, SMSbackupDBActivity.class);
		 	newIntent.putExtra("type", "1");// "1" is for Backup SMS
		 	startActivity(newIntent);
		}
	}
	
	/**
	 * Function to backup Contacts on call of onclick method on the UI.
	 * @param view
	 * @throws IOException
	 */
	
		public void BackupContacts(View view) throws IOException {
			WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - BackupContacts", this,0);
			if (isClickable) {
				setIsClickable(false);
				Intent newIntent = new Intent(EScanAntivirusMainActivity.this, ContactBackupPopUpActivity.class);
			 	
			 	startActivity(newIntent);
			}
	}
		/**
		 * Collapses every expanded section and turns its arrow back down; isShown is false when
		 * the section or any parent is hidden. Because OpndTab is cleared at the end, openers must
		 * call this before setting their own marker.
		 */
		public void checkTabStatus() {

			if (findViewById(R.id.stub).isShown()) {
				findViewById(R.id.stub).setVisibility(View.GONE);
				((ImageView) antivirus.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
						.setImageResource(R.drawable.arrow_down);
			}
			if (findViewById(R.id.privacyProtectionInside).isShown()) {
				findViewById(R.id.privacyProtectionInside).setVisibility(View.GONE);
				((ImageView) privacyProtection.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
						.setImageResource(R.drawable.arrow_down);
			}
			if (findViewById(R.id.antiTheftInside).isShown()) {
				findViewById(R.id.antiTheftInside).setVisibility(View.GONE);
				((ImageView) antiTheft.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
						.setImageResource(R.drawable.arrow_down);
			}
			if (findViewById(R.id.callAndSMSFilterInside).isShown()) {
				findViewById(R.id.callAndSMSFilterInside).setVisibility(
						View.GONE);
				 ((ImageView) callAndSms.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
					.setImageResource(R.drawable.arrow_down);
			}
			if (findViewById(R.id.backupInside).isShown()) {
				findViewById(R.id.backupInside).setVisibility(View.GONE);
				((ImageView) backup.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
				.setImageResource(R.drawable.arrow_down);
			}
			if (findViewById(R.id.optimizationInside).isShown()) {

				findViewById(R.id.optimizationInside).setVisibility(View.GONE);
				((ImageView) optimization.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
				.setImageResource(R.drawable.arrow_down);
				    }
			if (findViewById(R.id.parentalLockInside).isShown()) {
				findViewById(R.id.parentalLockInside).setVisibility(View.GONE);
				((ImageView) parentalLock.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
				.setImageResource(R.drawable.arrow_down);
			}
			
			OpndTab = "";
		}
		
		/**
		 * Method to restore the contacts from the VCF file "eScan_contacts_backup.vcf" in the backup directory
		 */
		public void RestoreContacts(View view) {
			// Fixed file name in the directory returned by commonGlobalVariables.getDirectoryPath;
			// without the file only a toast appears.
			putContacts();
		   }
		/**
		 * Putting contacts into the contact list from the backup file
		 */
		public void putContacts() {

			String vfile = "eScan_contacts_backup.vcf";
			String storage_path = commonGlobalVariables.getDirectoryPath(appContext).toString() + File.separator + vfile;
			File file = new File(storage_path);

			if (!file.exists()) {
				// Show message for data not found data.
				Toast.makeText(getBaseContext(),
						"Backup file eScan_contacts_backup.vcf not found",
						Toast.LENGTH_LONG).show();

			} else {

				// Instance of intent for VIEW action
				WriteLogToFile.write_general_log("EScanAntivirusMainActivity - put contacts", this);
				// The contacts import activity moved in API 14, so the class name depends on the
				// SDK level.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(storage_path)));
				if (Build.VERSION.SDK_INT >= 14)
					i.setClassName("com.android.contacts", "com.android.contacts.vcard.ImportVCardActivity");
				else
					i.setClassName("com.android.contacts", "com.android.contacts.ImportVCardActivity");
				startActivity(i);
			}
		}

		// Privacy Protection Button click
		public void privacyProtectionOnClick(View view) {
			WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - privacy", this,0);
			// Toggles this tab: a tap on the open tab only collapses it; otherwise all tabs
			// collapse and this one expands, animates and scrolls into view.
			if (findViewById(R.id.privacyProtectionInside).isShown()) {
				checkTabStatus();
			} else {
				checkTabStatus();
				LinearLayout linear = (LinearLayout) findViewById(R.id.privacyProtectionInside);
				Animation myAnimation = AnimationUtils.loadAnimation(appContext,R.anim.my_animation);
				linear.setVisibility(View.VISIBLE);
				linear.startAnimation(myAnimation);
				((ImageView) privacyProtection.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
						.setImageResource(R.drawable.arrow_up);
				scroll(view);
			}

		}

		/**
		 * Opens the blacklist page, or the admin dialog when not logged in as admin
		 * @param view
		 * */
		public void blacklistButtonClick(View view) {

			WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - blacklistButtonClick", this,0);
			// Non-admin sessions go to AdminDialog; inside the else branch the flag was just read
			// as true, so the blacklist always opens with ADMIN_LOGIN_STATUS.
			getPref = getSharedPreferences("ADMIN", Context.MODE_PRIVATE);
		      Boolean  adminFlag = getPref.getBoolean(ADMINLOGIN, false);
		      if(!adminFlag){
						Intent intent = new Intent(EScanAntivirusMainActivity.this, AdminDialog.class);
						startActivity(intent);
		      } else if (isClickable) {
				setIsClickable(false);
				Boolean value = getPref.getBoolean(ADMINLOGIN, false);
				if (value) {
					Intent blackListIntent = new Intent(this,
							blacklistMainPage.class);
					this.startActivityForResult(blackListIntent, ADMIN_LOGIN_STATUS);
				} else {
					Intent blackListIntent = new Intent(this,
							blacklistMainPage.class);
					
					this.startActivityForResult(blackListIntent, 1234);
				}
			}
		}
		
		public void btnBlockAppsOnClick(View v) {
			WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - block app", this,0);
			// Opens the blocked application list with no admin check and no isClickable guard.
			Intent i=new Intent(appContext,ApplicationList.class);
			startActivity(i);
			
		}
		public void btnBlockWebOnClick(View v) {
			WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - block website", this,0);
			Intent i=new Intent(appContext,WebsiteTypeList.class);
			startActivity(i);
		}
	/**
	 * Starting whitelist page on click of whitelist button
	 * @param view
	 */
	public void whitelistButtonClick(View view) {

		WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - whitelistButtonClick", this,0);
		// No admin gate here; the admin flag only picks the request code.
		if (isClickable) {
			setIsClickable(false);
			Intent whitelistIntent = new Intent(this, whitelistMainPage.class);
			Boolean value = getPref.getBoolean(ADMINLOGIN, false);
			if (value) {
				this.startActivityForResult(whitelistIntent, ADMIN_LOGIN_STATUS);
			} else {
				this.startActivityForResult(whitelistIntent, 1234);
			}

		}
	      

	}
	/**
	 * Closes an open tab, or the activity when no tab is open
	 * 
	 */
	public void onBackPressed() {
		WriteLogToFile.write_general_log("EScanAntivirusMainActivity - back press", this);
		// Back first closes an open tab, then on the next press closes the screen.
		if (!OpndTab.equals("")) {
			checkTabStatus();
		} else {
			finish();
		}
	}

	/**
	 * Opens the scan time page for the stored scan type
	 * @param v
	 */
	public void scanBackGraundClick(View v) {
		// Opens the scan time page for the stored "ScanType" (default 0) as a new task.
		int type = pref.getInt("ScanType", 0);
		Intent newIntent = new Intent(this, ScanTimeActivity.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		newIntent.putExtra("scan_type", type);
		Boolean value = getPref.getBoolean(ADMINLOGIN, false);
		if (value) {
			startActivityForResult(newIntent, ADMIN_LOGIN_STATUS);
		} else {
			startActivityForResult(newIntent, 1234);
		}
	}

	/**
	 * Keeps the admin login when a child page returns, and closes on request
	 * 
	 */
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For ADMIN_LOGIN_STATUS the admin flag is written true whatever resultCode came back.
		switch (requestCode) {
		case ADMIN_LOGIN_STATUS:
		{   
			SharedPreferences.Editor admin = getPref.edit();  
		    admin.putBoolean(ADMINLOGIN, true);
		    admin.commit();
			break;
		}
		case ADMIN_RESULT:{
            if(resultCode==REQUEST_CODE_FOR_UPDATE)
            finish();
            break;
        }
		}
	}

	/**
	 * Enables or disables handling of further clicks
	 * @param value
	 */
	private void setIsClickable(boolean value) {
		// Only writes the flag; every launching handler tests it before acting.
		isClickable = value;
	}

	/**
	 * Responding to the click event of the Menu - Parental mode
	 * @param v
	 */
	public void onParentalModeClick(View v) {
		WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - parental mode", this,0);

		// Clears isClickable first; if device admin is inactive the admin prompt opens and clicks
		// stay blocked until onResume, otherwise the mode dialog resets the flag itself.
		if (isClickable) {
			setIsClickable(false);
			 DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
			 ComponentName devicePolicyManagerAdminReceiverComnponentName = new ComponentName(this, DeviceAdminEscanReceiver.class);

				boolean isActive = devicePolicyManager.isAdminActive(devicePolicyManagerAdminReceiverComnponentName);

				if(!isActive)
					{
				        Intent intent = new Intent(EScanAntivirusMainActivity.this,DeviceAdminActivity.class);
				        startActivity(intent);
					}
					else
					{
						showDialog(DIALOG_PARENTAL_MODE);
					}

		}
	}

	/**
	 * Notifying developer about error in the configuration while building the application.
	 * @param reference
	 * @param name
	 */
	private void checkNotNull(Object reference, String name) {
		// Throws a NullPointerException whose message is R.string.error_config formatted with the
		// given name.
		if (reference == null) {
			throw new NullPointerException(getString(R.string.error_config,
					name));
		}
	}

	/**
	 * Logs the error id and retries registration through registerToGCM.
	 */
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		registerToGCM();
	}

	
	protected void onDestroy() {
		Log.v(TAG, "onDestroy called");
	    // Stops any outstanding registration task before the activity goes away.
	    if (mRegisterTask != null) {
	        mRegisterTask.cancel(true);
	    }
	    // Matches the two registerReceiver calls in onCreate.
	    unregisterReceiver(mReceiver);
	    unregisterReceiver(mReceiverScan);
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pInfo;
			// GCMRegistrar.onDestroy runs only when the store package cannot be found and the
			// device is registered.
			pInfo = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
			if(pInfo == null ) {
				if (GCMRegistrar.isRegistered(this))
					GCMRegistrar.onDestroy(this);
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			if (GCMRegistrar.isRegistered(this))
				GCMRegistrar.onDestroy(this);
		}
	    // Ends the admin session with the activity, so a new instance starts as non-admin; getPref
	    // was set by onResume.
	    Editor admin=getPref.edit();
	    admin.putBoolean(ADMINLOGIN, false);
	    admin.commit();
	    super.onDestroy();
	}
	
	/**
	 * Standard lifecycle method called when the activity is stopping.
	 */
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop()");
	}

	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause()");
		// The write runs only when no scan or update is running and the flag is already false.
		Boolean value = getPref.getBoolean(ADMINLOGIN, false);
		if (!ScanService.isRunning() && !value && !UpdateService.isRunning && !value) {
			try {
				Editor admin = getPref.edit();
				admin.putBoolean(ADMINLOGIN, false);
				admin.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Refreshes the license state and the tab summaries
	 */
	protected void onResume() {
		WriteLogToFile.write_general_log("EScanAntivirusMainActivity - resume", this);
		super.onResume();
		Log.v(TAG, "onResume()");
		WriteLogToFile.write_general_log("eScan Security Version" + getResources().getString(R.string.version_number), this);
		// identifies whether Update is running or not
		LinearLayout ActivityLayer = (LinearLayout) findViewById(R.id.ActivityLayer);
		// Each resume starts from a clean license state; only onLicenseError below can clear it.
		TRLPRD = true;
		if (ActivityLayer.isShown()) {
			ImageView myImage = (ImageView) findViewById(R.id.UpdaterImageView);
			
			RotateAnimation ranim = new RotateAnimation(0 , 360f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f
				);
		
			ranim.setDuration(1000);
			ranim.setInterpolator(new LinearInterpolator());
			ranim.setRepeatCount(Animation.INFINITE);
			ranim.setRepeatMode(Animation.RESTART);
	
			myImage.startAnimation(ranim);
		}
		//Rate App
		AppRater.app_launched(this);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
		boolean isupgrade = pref.getBoolean("Isupgrade1", false);
		String firstTime = commonGlobalVariables.getDirectoryPath(appContext).toString();
		firstTime = firstTime + "/.eScanWeb";
		final File ext = new File(firstTime);
		// One-time upgrade setup runs when the "Isupgrade1" flag is missing or the hidden
		// ".eScanWeb" folder is absent; the flag is saved right after start() is called.
		if (isupgrade == false || !ext.exists()) {
			Initonupgrade upgrade = new Initonupgrade(appContext);
			upgrade.start();
			Log.v("virus db upgraded", "Virus DB upgraded");
			WriteLogToFile.write_update_log("Virus DB is Upgraded", appContext);
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("Isupgrade1", true);
			editor.commit();
		}
		Button btnRegister = (Button)findViewById(R.id.btnRegister);
		Button btnAdmin = (Button)findViewById(R.id.btnadmin);
		btnRegister.setText(R.string.register_license);
		TextView tvLicenseError = (TextView) findViewById(R.id.tvLicError);
		// Stored key, decoded expiry and suspension flag; the decoded expiry is trimmed before
		// use.
		String licKey = pref.getString("ktlk", null);
		String strExpiryDate = EscanEncoder.androidDecode(pref.getString("csfs",null)).trim();
		boolean isSuspended = pref.getBoolean("kisl", false);
		// With no key, or an expiry of "UNKNOWN", every tab is disabled and protection modules are
		// switched off; TRLPRD stays true, so the admin section below still runs.
		if (licKey == null || strExpiryDate.equalsIgnoreCase("UNKNOWN")) {
			btnRegister.setVisibility(View.VISIBLE);
			btnRegister.setText(R.string.register_license);
			antiTheft.setEnabled(false);
			callAndSms.setEnabled(false);
			additional.setEnabled(false);
			privacyAdvisor.setEnabled(false);
			backup.setEnabled(false);
			parentalLock.setEnabled(false);
			findViewById(R.id.tvAntivirusLastUpdate).setVisibility(View.GONE);
			btnUpdate.setEnabled(false);
			btnAddition.setEnabled(false);
			 antivirus.setEnabled(false);
			 antiTheftCloud.setEnabled(false);
			SetModuleOff();

			// These two product builds also stop the parental service and save mode 0 explicitly.
			if(CustomizableClass.PRODUCT == CustomizableClass.Products.ANTIVIRUSPRO) {
				Intent ServiceIntent = new Intent(
						this,
						ParentalService.class);
				ServiceIntent.putExtra("isRunning", false);
				ServiceIntent.putExtra("parental_mode", 0);
				startService(ServiceIntent);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor edit = prefs.edit();
				edit.putBoolean(PARENTAL_LOCK_STATE, false);
				edit.putInt("parental_mode", 0);
				edit.commit();
			}

			if(CustomizableClass.PRODUCT == CustomizableClass.Products.ALPHAMART) {
				Intent ServiceIntent = new Intent(
						this,
						ParentalService.class);
				ServiceIntent.putExtra("isRunning", false);
				ServiceIntent.putExtra("parental_mode", 0);
				startService(ServiceIntent);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor edit = prefs.edit();
				edit.putBoolean(PARENTAL_LOCK_STATE, false);
				edit.putInt("parental_mode", 0);
				edit.commit();
			}
		}
		else {
			// The decoded expiry must be a number in epoch milliseconds; any other text makes
			// Long.valueOf throw here.
			Long expiryDate = Long.valueOf(strExpiryDate);

			// Accept only 5CE, 5IA and 5IB keys
			EnDecode objDecode = new EnDecode();
			// Only a tDecode result of 0 counts as a decoded key; anything else is reported as an
			// invalid license.
			if (objDecode.tDecode(licKey.trim().toCharArray()) == 0)
			{
				KeyData data = objDecode.getResult();
				String pId = String.valueOf(data.getProductId());
				String pCode = String.valueOf(data.getProductCode());
				// Product id and code are joined as text, so id 5 with code CE gives "5CE", one of
				// the three accepted values.
				String tempProductId = pId+pCode;

				if(tempProductId.trim().equals("5CE") || tempProductId.trim().equals("5IA") || tempProductId.trim().equals("5IB"))
				{
					// License type 1 counts as expired when now is at or past the expiry, when
					// suspended, or when the decoded "khe" value equals "true". The message checks
					// the had-expired flag first, then suspension.
					if (data.getTypeOfLic() == 1) {
						String strHadExpired = EscanEncoder.androidDecode(pref.getString("khe", null));
						if (System.currentTimeMillis() >= expiryDate || isSuspended || strHadExpired.equalsIgnoreCase("true") ) {
							if (strHadExpired.equals("true")) {
								onLicenseError(R.string.trial_period_expired);
							} else if (isSuspended) {
								onLicenseError(R.string.your_trial_period_is_suspended);
							} else {
								onLicenseError(R.string.trial_period_expired);
							}


						} else {
							// Whole days left, truncated: 2.5 days (216,000,000 ms) / 86,400,000
							// gives 2. More than 30 remaining days is reported as a suspended
							// trial.
							long days = (expiryDate - System.currentTimeMillis()) / (1000 * 60 * 60 * 24);
							if (days > 30) {
								onLicenseError(R.string.your_trial_period_is_suspended);
							} else {
								tvLicenseError.setText(String.format(getString(R.string.your_trial_period_will_expire_in_), (expiryDate - System.currentTimeMillis()) / (1000 * 60 * 60 * 24)));

							}
							// For a running trial the register button and remaining-days text stay
							// visible.
							btnRegister.setVisibility(View.VISIBLE);
							tvLicenseError.setVisibility(View.VISIBLE);
						}

					} else if (data.getTypeOfLic() == 2) {
						// License type 2 enables every tab first; expiry or suspension then
						// disables them again through onLicenseError. Other types change nothing
						// here.
						btnRegister.setVisibility(View.GONE);
						onValidUser();
						tvLicenseError.setVisibility(View.GONE);
						if (System.currentTimeMillis() > expiryDate) {
							onLicenseError(R.string.license_key_expired);
						} else if (isSuspended) {
							onLicenseError(R.string.your_trial_period_is_suspended);
						}
					}
				}
				else
				{
					onLicenseError(R.string.invalid_license_key);
				}
			}
				else {
					onLicenseError(R.string.invalid_license_key);
				}


			}
			// Assigned on every resume, before any click handler can read it.
			getPref = getSharedPreferences("ADMIN", Context.MODE_PRIVATE);

		// Runs after the license checks, so for a valid or missing key it can re-enable tabs:
		// usermodeerror for non-admin sessions, onValidUser for admins.
		if (TRLPRD) {
			btnAdmin.setVisibility(View.VISIBLE);
			// The admin button is disabled when the decoded "cn_dsa" value equals one fixed text;
			// the default before decoding is "1234".
			String encryptedOly = pref.getString("cn_dsa", "1234");
			encryptedOly = EscanEncoder.androidDecode(encryptedOly);
			if (encryptedOly.equals("ALPHAMARTESCAN")) {
				btnAdmin.setEnabled(false);
			} else {
				btnAdmin.setEnabled(true);
			}
			Boolean adminFlag = getPref.getBoolean(ADMINLOGIN, false);
			if (!adminFlag) {
				usermodeerror();
			} else {
				onValidUser();
				btnAdmin.setVisibility(View.GONE);
			}
		}

		String value = pref.getString("callnsms_mode", "both");
		//get all value for call and sms filter mode
				String[] entryValues = getResources().getStringArray(
						R.array.prefs_callnsmsFilter_mode_entryValues
						);
				// Finds the stored mode among the entry values, ignoring case; the entries array
				// at the same index gives the label, so a match on the third value sets i to 2 and
				// uses the third label.
				int i = 0;
				for (String myString : entryValues) {
					if (myString.equalsIgnoreCase(value)){
						break;
					}
					i++;
				}

				//define Last updated value based on summary for eScan 
				TextView tvAntivirusLastUpdate = (TextView) findViewById(R.id.tvAntivirusLastUpdate);
				
			long updateDate = 0;
			// Last update time in epoch milliseconds; 0 means no update has been recorded.
			if (pref.contains("update_date"))
				updateDate = pref.getLong("update_date", 0);
				String lastUpdate = "";
			if (updateDate != 0) {
					tvError.setVisibility(View.GONE);
					
					tvAntivirusLastUpdate.setVisibility(View.VISIBLE);
					// Slovak locales get day/month order; others get the month name, for example
					// "3:05PM Monday, June 02, 2025".
					if (Locale.getDefault().getLanguage().contains("sk")) {
						lastUpdate = (String) DateFormat.format("h:mmaa EEEE, dd/MM/yyyy",updateDate);
					} else {
					lastUpdate = (String) DateFormat.format("h:mmaa EEEE, MMMM dd, yyyy",updateDate);
					}
					tvAntivirusLastUpdate.setText(getString(R.string.last_Update)+" : "+lastUpdate);
				
			} else {
				// no update recorded yet
				tvAntivirusLastUpdate.setVisibility(View.GONE);
			}
		
			TextView txtvDBPrivacyProtectionCustom;
			 boolean real_time_scan = pref
				.getBoolean("real_time_scan", false);
			 String[] summary_strings = getResources().getStringArray(R.array.prefs_callnsmsFilter_mode_entries);
			String entriesActual = summary_strings[i];
			Button BtnMode = (Button)findViewById(R.id.btnMode);
			BtnMode.setText(getString(R.string.mode) + " : " + entriesActual);
			
			LinearLayout linear=((LinearLayout)findViewById(R.id.CallAndSmsFilter));	
 		    txtvDBPrivacyProtectionCustom=(TextView)linear.findViewById(R.id.txtvDBPrivacyProtectionCustom);
			txtvDBPrivacyProtectionCustom.setText(getString(R.string.mode) + " : " + entriesActual);
				
				LinearLayout myLinear = (LinearLayout)findViewById(R.id.AntiVirusL);
				// The database counts as current when updated within seven days: 7*24*60*60*1000 =
				// 604,800,000 ms, which still fits in int before it is subtracted from the current
				// time.
				txtvDBPrivacyProtectionCustom = (TextView)myLinear.findViewById(R.id.txtvDBPrivacyProtectionCustom);
		// database counts as current when updated within the last 7 days
		if (updateDate >=  new Date().getTime() - (7 * 24 * 60 * 60 * 1000)
				&& updateDate != 0){
				// A current database shows whether real-time scanning is on, with "disabled" in
				// red; an out-of-date database shows only the red notice.
				if (real_time_scan) {
					txtvDBPrivacyProtectionCustom.setText(getString(R.string.protection) + " : "
													+ getString(R.string.enabled));
				} else {
					txtvDBPrivacyProtectionCustom.setText(Html.fromHtml(getString(R.string.protection)
											+ " : " + "<font color=\"#FF3333\">"
											+ getString(R.string.disabled) + "</font>"));
				}
				}else {
			
			txtvDBPrivacyProtectionCustom.setText(Html.fromHtml("<font color=\"#FF3333\">"+getString(R.string.database_out_of_date)+"</font>"));
				}
				// The cloud anti-theft tab shows enabled or a red disabled based on "block_state".
				TextView antiTheftStatus = (TextView) antiTheftCloud.findViewById(R.id.txtvDBPrivacyProtectionCustom);

				boolean antitheftState=pref.getBoolean("block_state",false);
				String strTheftStatus =getString(R.string.mode)+" : ";
				if(antitheftState)
				{
					strTheftStatus =strTheftStatus+ getString(R.string.enabled);
				}
				else
				{
					strTheftStatus =strTheftStatus+"<font color=\"#FF3333\">"+getString(R.string.disabled)+"</font>";
				}
				antiTheftStatus
						.setText(Html.fromHtml(strTheftStatus));
		

		// Builds the anti-theft summary from the enabled features in order: data wipe, block, lock
		// watch, SIM watch, GPS. Buttons change only when their key exists, otherwise the "off"
		// text from setUI remains.
		String summary="";
		LinearLayout linear1=((LinearLayout)findViewById(R.id.antiTheft));
		TextView txtvDBPrivacyProtectionCustom1=(TextView)linear1.findViewById(R.id.txtvDBPrivacyProtectionCustom);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (sharedPreferences.contains("antiTheft_data_wipe")) {
			 btnWipeData = (Button) findViewById(R.id.btnAntiTheftDataWipe);
			if (sharedPreferences.getBoolean("antiTheft_data_wipe", false)) {
				
				btnWipeData.setText(getString(R.string.data_wipe)+" : "
						+getString(R.string.on));

				// Data wipe is always first, so its comma branch never runs; later features append
				// ", " and their label, for example block then GPS gives "block label, GPS label".
				if (!summary.equals(""))
					summary =summary + "," + getString(R.string.data_wipe);
				else
					summary = summary+getString(R.string.data_wipe);
			} else {
				btnWipeData.setText(getString(R.string.data_wipe)
						+ " : " + getString(R.string.off));
			}
		}
	
		
		if (sharedPreferences.contains("block_state")) {
			 btnBlock = (Button) findViewById(R.id. btnAntiTheftBlock);
			if (sharedPreferences.getBoolean("block_state", false)) {
				
				btnBlock.setText(getString(R.string.block)+" : "
						+getString(R.string.on));

				if (!summary.equals(""))
					summary =summary + ", " + getString(R.string.block);
				else
					summary += getString(R.string.block);
			} else {
				btnBlock.setText(getString(R.string.block)
						+ " : " + getString(R.string.off));
			}
		}
	
		if (sharedPreferences.contains("IS_INTRUDER_SERVICE_ON")) {
			 btnLockWatch = (Button) findViewById(R.id. btnAntiTheftLockWatch);
			if (sharedPreferences.getBoolean("IS_INTRUDER_SERVICE_ON", false)) {
				
				btnLockWatch.setText(getString(R.string.lock_watch)+" : "
						+getString(R.string.on));

				// When lock watch is the first enabled feature, its label gets an "Enabled : "
				// prefix.
				if (!summary.equals(""))
					summary +=  ", " + getString(R.string.lock_watch);
				else
					summary += "Enabled : " + getString(R.string.lock_watch);
			} else {
				btnLockWatch.setText(getString(R.string.lock_watch)
						+ " : " + getString(R.string.off));
			}
		}

		if (sharedPreferences.contains("enable_sim_watch")) {
			 btnSimWatch = (Button) findViewById(R.id. btnAntiTheftSimWatch);
			if (sharedPreferences.getBoolean("enable_sim_watch", false)) {
				
				btnSimWatch.setText(getString(R.string.sim_watch)+" : "
						+getString(R.string.on));

				if (!summary.equals(""))
					summary = summary + ", " + getString(R.string.sim_watch);
				else
					summary += getString(R.string.sim_watch);
			} else {
				btnSimWatch.setText(getString(R.string.sim_watch)
						+ " : " + getString(R.string.off));
			}
		}
	
		if (sharedPreferences.contains("enable_gps")) {
			 btnGPSFind = (Button) findViewById(R.id. btnAntiTheftGpsFind);
			if (sharedPreferences.getBoolean("enable_gps", false)) {
				
				btnGPSFind.setText(getString(R.string.gps_find)+" : "
						+getString(R.string.on));

				if (!summary.equals(""))
					summary = summary + ", "+getString(R.string.gps_find);
				else
					summary += getString(R.string.gps_find);
			} else {
				btnGPSFind.setText(getString(R.string.gps_find)
						+ " : " + getString(R.string.off));
			}
		}
		
		// With no enabled feature the tab says all functions are disabled.
		if (summary.equals(""))
			txtvDBPrivacyProtectionCustom1.setText(getString(R.string.all_functions_disable));
		else
			txtvDBPrivacyProtectionCustom1.setText(summary);

		// Clicks are re-enabled last, after all views show the refreshed state.
		setIsClickable(true);
	}

	 public Object onRetainNonConfigurationInstance() {
		// Saves the open tab and the scan button state for setUI on the new instance after a
		// configuration change.
		Bundle bundle = new Bundle();
		bundle.putString(KEY_OPEN_TAB, OpndTab);
		isScanEnabled = btnScan.isEnabled();
		bundle.putBoolean(KEY_VERIFY_DB, isScanEnabled);
		return bundle;
	}

	/**
	 * Enables only the tabs and buttons a non-admin session may use; callAndSms, additional,
	 * privacyAdvisor and antiTheftCloud are left as they were.
	 */
	private void usermodeerror() {
		btnAddition.setEnabled(true);
		btnMode.setEnabled(true);
		btnBlacklist.setEnabled(true);
		backup.setEnabled(true);
		parentalLock.setEnabled(true);
		antiTheft.setEnabled(true);
	}

	/**
	 * Also hides the last-update line, but onResume shows it again when an update date exists,
	 * since that step runs after this call.
	 */
	private void onValidUser() {
		antiTheft.setEnabled(true);
		callAndSms.setEnabled(true);
		additional.setEnabled(true);
		privacyAdvisor.setEnabled(true);
		backup.setEnabled(true);
		parentalLock.setEnabled(true);
		findViewById(R.id.tvAntivirusLastUpdate).setVisibility(View.GONE);
		btnUpdate.setEnabled(true);
		btnAddition.setEnabled(true);
		antivirus.setEnabled(true);
		antiTheftCloud.setEnabled(true);
	}

	/**
	 * Function to response to the click event of the optimization tab
	 * on visibility on Linear Layout and Arrow
	 * @param view
	 */
	public void optimizationOnClick(View view){
		WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - optimizationOnClick", this,0);
		// Same toggle pattern as the other expandable tabs, without setting OpndTab.
		if (findViewById(R.id.optimizationInside).isShown()) {
			checkTabStatus();
		} else {
			checkTabStatus();
			LinearLayout linear = ((LinearLayout) findViewById(R.id.optimizationInside));
			Animation myAnimation = AnimationUtils.loadAnimation(appContext,
					R.anim.my_animation);
			linear.setVisibility(View.VISIBLE);
			linear.startAnimation(myAnimation);
			((ImageView)optimization.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
					.setImageResource(R.drawable.arrow_up);
			scroll(view);
		}
	
	}

	/**
	 *  Opens the privacy advisor page
	 */
	public void privacyAdvisorOnClick(View view) {
		// Guarded by isClickable, which onResume resets after the privacy page closes.
		if (isClickable) {
			setIsClickable(false);
			WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - PrivacyAdvisorClick", this,0);
			Intent intent = new Intent(this, CategoryWisePrivacyActivity.class);
			Boolean value = getPref.getBoolean(ADMINLOGIN, false);
			if (value) {
				startActivityForResult(intent, ADMIN_LOGIN_STATUS);
			} else {
				startActivityForResult(intent, 1234);
			}
		}
	}
	
	/**
	 *  Function to call on pressing a button "btnAntiTheftBlock"
	 */
	public void btnAntiTheftBlockOnClick(View view) {
		WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - btnAntiTheftBlockOnClick", this,0);
		// No isClickable guard; the admin flag only picks the request code.
		Boolean  value = getPref.getBoolean(ADMINLOGIN, false);
		Intent intent = new Intent(this, Block.class);
		if(value) {
		    startActivityForResult(intent, ADMIN_LOGIN_STATUS);
		} else {
			startActivityForResult(intent, 1234);
		}
	}
	
	/**
	 *  Function to call on pressing a button "btnAntiTheftLockWatch"
	 */
	public void btnAntiTheftLockWatchOnClick(View view) {
		WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - LockWatchOnClick", this,0);
		Boolean  value = getPref.getBoolean(ADMINLOGIN, false);
		Intent intent =new Intent(this, Intruder_Security.class);
		if(value) {
			startActivityForResult(intent, ADMIN_LOGIN_STATUS);
		} else {
			startActivityForResult(intent, 1234);
		}
	}
	
	/**
	 *  Function to call on pressing a button "btnAntiTheftDataWipe"
	 */
	
	public void btnAntiTheftDataWipeOnClick(View view) {
		WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity -DataWipeOnClick", this,0);
		Intent dataWipeIntent = new Intent(this, Data_wipe_preference.class);
		Boolean value = getPref.getBoolean(ADMINLOGIN, false);
		if (value) {
			this.startActivityForResult(dataWipeIntent, ADMIN_LOGIN_STATUS);
		} else {
			this.startActivityForResult(dataWipeIntent, 1234);
		}
	}
	
	
	/**
	 *  Function to call on pressing a button "btnAntiTheftSimWatch"
	 */
	public void btnAntiTheftSimWatchOnClick(View view) {
		WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity -SimWatchOnClick", this,0);
		// Plain startActivity, so the admin flag is not written again when this page returns.
		Intent intent =new Intent(this, SIMWatchPreference.class);
		startActivity(intent);
	}
	
	/**
	 *  Function to call on pressing a button "btnAntiTheftGpsFind"
	 */
	public void btnAntiTheftGpsFindOnClick(View view) {
		Intent intent = new Intent(this, Locate.class);
		startActivity(intent);
	}
	
	

		/**
		 * Function to response to the click event of the additional tab
		 * 
		 * @param view
		 */

		public void AdditionalClick(View view) {
			WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - AdditionalClick", this,0);
			Intent intent = new Intent(EScanAntivirusMainActivity.this,
					AdditionalActivity.class);
			Boolean value = getPref.getBoolean(ADMINLOGIN, false);
			// Before the page opens, "AdminValue" is written into the "ADMIN" file: true for an
			// admin session or when the license check failed, false otherwise.
			Editor edit = getPref.edit();
			if (TRLPRD == true) {
				if (value) {
					edit.putBoolean("AdminValue", true);
					edit.commit();
					EScanAntivirusMainActivity.this.startActivityForResult(
							intent, ADMIN_LOGIN_STATUS);
				} else {
					edit.putBoolean("AdminValue", false);
					edit.commit();

					EScanAntivirusMainActivity.this
							.startActivity(intent);
				}
			} else {
				edit.putBoolean("AdminValue", true);
				edit.commit();
				this.startActivity(intent);
			}
		}

		// call and SMS filter on click action
		public void callAndSMSOnClick(View view) {
			WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - call&sms", this,0);
			// Records OPEN_TAB_CALL_AND_SMS after checkTabStatus has cleared the marker, so Back
			// collapses this tab first.
			if (findViewById(R.id.callAndSMSFilterInside).isShown()) {
				checkTabStatus();
			} else {
				checkTabStatus();
				OpndTab = OPEN_TAB_CALL_AND_SMS;
				LinearLayout linear = ((LinearLayout) findViewById(R.id.callAndSMSFilterInside));
				Animation myAnimation = AnimationUtils.loadAnimation(appContext,
						R.anim.my_animation);
				linear.setVisibility(View.VISIBLE);
				linear.startAnimation(myAnimation);
				((ImageView) callAndSms.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
						.setImageResource(R.drawable.arrow_up);
				scroll(view);
			}
		}

		// backup on click action
		public void backupOnClick(View view) {
			WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - Backup", this,0);
			
			if (findViewById(R.id.backupInside).isShown()) {
				checkTabStatus();
			} else {
				
				checkTabStatus();
				
				// The backup tab is recorded the same way so it survives rotation and Back
				// collapses it.
				OpndTab = OPEN_TAB_BACKUP;
				LinearLayout linear = ((LinearLayout) findViewById(R.id.backupInside));
				Animation myAnimation = AnimationUtils.loadAnimation(appContext,
						R.anim.my_animation);
				linear.setVisibility(View.VISIBLE);
				linear.startAnimation(myAnimation);
				((ImageView) backup.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
						.setImageResource(R.drawable.arrow_up);
				scroll(view);
			}
		}

		// parental lock on click action
		public void parentalLockOnClick(View view) {
			WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - parental lock", this,0);
			  // The parental lock tab expands only in an admin session; otherwise AdminDialog
			  // opens.
			  getPref = getSharedPreferences("ADMIN", Context.MODE_PRIVATE);
		      Boolean  adminFlag = getPref.getBoolean(ADMINLOGIN, false);
		      if(!adminFlag){
						Intent intent = new Intent(EScanAntivirusMainActivity.this, AdminDialog.class);
						startActivity(intent);
		      } else {
				if (findViewById(R.id.parentalLockInside).isShown()) {
					checkTabStatus();
				} else {

					checkTabStatus();
					OpndTab = OPEN_TAB_PARENTALLOCK;
					LinearLayout linear = ((LinearLayout) findViewById(R.id.parentalLockInside));
					Animation myAnimation = AnimationUtils.loadAnimation(
							appContext, R.anim.my_animation);
					linear.setVisibility(View.VISIBLE);
					linear.startAnimation(myAnimation);
					((ImageView) parentalLock.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
							.setImageResource(R.drawable.arrow_up);
					scroll(view);
				}
		      }
		}

		// antiTheft on click action
		public void antiTheftOnClick(View view) {
			// Same admin gate and toggle as the parental lock tab, recording OPEN_TAB_ANTITHEFT.
			getPref = getSharedPreferences("ADMIN", Context.MODE_PRIVATE);
		      Boolean  adminFlag = getPref.getBoolean(ADMINLOGIN, false);
		      if(!adminFlag){
						Intent intent = new Intent(EScanAntivirusMainActivity.this, AdminDialog.class);
						startActivity(intent);
		      } else {
				if (findViewById(R.id.antiTheftInside).isShown()) {
					checkTabStatus();
				} else {
					checkTabStatus();
					OpndTab = OPEN_TAB_ANTITHEFT;
					LinearLayout linear = ((LinearLayout) findViewById(R.id.antiTheftInside));
					Animation myAnimation = AnimationUtils.loadAnimation(
							appContext, R.anim.my_animation);
					linear.setVisibility(View.VISIBLE);
					linear.startAnimation(myAnimation);
					((ImageView) antiTheft.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
							.setImageResource(R.drawable.arrow_up);
					scroll(view);

				}
		      }
		}

		/**
		 * The container offset is read now; the scroll is posted so it runs after the expanded
		 * section has been laid out. The target y is the tab's top inside its parent plus the top
		 * of llTabs.
		 */
		private void scroll(View view) {
			final ScrollView sv = ((ScrollView) findViewById(R.id.scrollview));
			final View v = view;
			final LinearLayout llTabs = ((LinearLayout) findViewById(R.id.llTabs));
			final int value = llTabs.getTop();

			sv.post(new Runnable() {
				public void run() {
					sv.scrollTo(0, v.getTop() + value);
				}
			});
		}

		// antivirus on click action
		public void antivirusOnClick(View view)
		{
			WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - antivirusOnClick", this,0);

			// Starts the updater spin on every tap; it is visible only while the update layer is
			// shown.
			ImageView myImage = (ImageView) findViewById(R.id.UpdaterImageView);

			RotateAnimation ranim = new RotateAnimation(0, 360f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f
			);
			//Setup anim with desired properties
			ranim.setDuration(1000);
			ranim.setInterpolator(new LinearInterpolator());
			ranim.setRepeatCount(Animation.INFINITE);
			ranim.setRepeatMode(Animation.RESTART);

			//Start animation
			myImage.startAnimation(ranim);
			// The antivirus section uses the view id stub; the toggle matches the other tabs.
			if (findViewById(R.id.stub).isShown()) {
				checkTabStatus();
			} else {
					
						checkTabStatus();
						OpndTab = OPEN_TAB_ANTIVIRUS;
						LinearLayout linear = ((LinearLayout) findViewById(R.id.stub));
						Animation myAnimation = AnimationUtils.loadAnimation(appContext, R.anim.my_animation);
						linear.setVisibility(View.VISIBLE);
						linear.startAnimation(myAnimation);
						((ImageView) antivirus.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
							.setImageResource(R.drawable.arrow_up);
						scroll(view);
					}
		}
		// cloudAntiTheft on click action
		public void cloudAntiTheftClick(View view) {
			// Non-admin sessions get AdminDialog; below API 15 without a Google account the
			// sign-in popup opens; otherwise registration runs.
			getPref = getSharedPreferences("ADMIN", Context.MODE_PRIVATE);
		      Boolean  adminFlag = getPref.getBoolean(ADMINLOGIN, false);
		      if(!adminFlag){
						Intent intent = new Intent(EScanAntivirusMainActivity.this, AdminDialog.class);
						startActivity(intent);
		      } else if(Build.VERSION.SDK_INT < 15 && !deviceHasGoogleAccount()) {
						WriteLogToFile.write_general_default_log("Device supports GCM so make sign into google", this, 0);
						ShowGoogleSignInPopUp();
		      } else {
						WriteLogToFile.write_general_default_log("Device has google & Registering to GCM", this, 0);
						registerToGCM();
		      }
		}



		private void ShowGoogleSignInPopUp() {
			Intent ShowAccountManagerPage = new Intent(this,GoogleSignInPopUp.class);
			ShowAccountManagerPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(ShowAccountManagerPage);

		}

		private boolean deviceHasGoogleAccount() {
			AccountManager accMan = AccountManager.get(this);
			// Counts accounts of type "com.google"; one or more means the device has a Google
			// account.
			final Account[] accArray = accMan.getAccountsByType("com.google");
			Log.v("The device has google", String.valueOf(accArray.length >= 1));
			return accArray.length >= 1;
		}


		/**
		 * Each tab must contain the four shared child ids, or the cast call on a missing view
		 * throws.
		 */
		public void FillLayouts(LinearLayout tab,String title,String summary,int iconId,int arrowId)
		{
			((TextView) tab.findViewById(R.id.txtvPrivacyProtectionCustom))
					.setText(title);
			((TextView) tab.findViewById(R.id.txtvDBPrivacyProtectionCustom))
					.setText(summary);
			((ImageView) tab.findViewById(R.id.imgPrivacyProtectionCustom))
					.setImageResource(iconId);
			((ImageView) tab.findViewById(R.id.imgvPrivacyProtectionCustomArrow))
					.setImageResource(arrowId);
		}

		public void setPreferencesOnFirstCall() {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
				
			// Date.getDay gives 0 for Sunday to 6 for Saturday, so +1 stores 1 to 7; a Wednesday
			// (3) stores "4". Stored as text, and only when the key is missing.
			int value= new Date().getDay()+1;// default weekly scan day: today
							
				if (!pref.contains("scan_day"))
				{
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("scan_day", String.valueOf(value));
					editor.commit();
				}
				value= new Date().getDay()+1;// default weekly update day: today
				if (!pref.contains("update_day"))
				{
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("update_day", String.valueOf(value));
					editor.commit();
				}
				// Default time is the next hour: 23 becomes 24 and wraps to 0; the current minute
				// is kept.
				value=new Date().getHours() + 1; // default time: next hour
				if (value > 23) {
					value = value - 24;
				}
				
				if (!pref.contains("scan_time"))
				{
					SharedPreferences.Editor editor = pref.edit();
					
					editor.putInt("scan_time",value);
					editor.putInt("scan_minutes",new Date().getMinutes());
					editor.commit();
				}
				
				if (!pref.contains("update_time"))
				{
					// Update defaults are mode "2" with the Wi-Fi check on; clickUpdate is called
					// on a directly constructed instance once these values are committed.
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("update_mode",String.valueOf(2));
					editor.putInt("update_time", value);
					editor.putBoolean("check_wifi", true);
					editor.putInt("update_minutes",new Date().getMinutes());
					editor.commit();
					Scan_Schedule_Pref_Activity sc=new Scan_Schedule_Pref_Activity();
					sc.clickUpdate(appContext);
				}
				// Stored as the text "true", not a boolean.
				if(!pref.contains("scan_file_main_screen"))
				{
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("scan_file_main_screen", "true");
					editor.commit();
				}
		}

		// register with GCM
		private void registerToGCM() {
			checkNotNull("http://gcm-server.example:8080/gcm-demo", "SERVER_URL");
			checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");

			try
			{
				// When checkDevice throws, registration is skipped and the anti-theft login page
				// opens directly.
				GCMRegistrar.checkDevice(this);
			}
			catch(Exception ex)
			{

				Intent newIntent = new Intent(this,AntiTheft_LoginActivity.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(newIntent);
				return;
			}
			GCMRegistrar.checkManifest(this);

			// An empty registration id means the device is not registered yet.
			String regId = GCMRegistrar.getRegistrationId(this);
			ConnectivityManager cm =
					(ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = false;
			// A null active network counts as offline.
			if (activeNetwork != null) // connected to the internet
				isConnected = activeNetwork.isConnected();
			if (regId.equals("")) {
				if(isConnected) {
					// not registered yet: register with GCM
					showDialog(DIALOG_PROGRESS);
					registerReceiver(mHandleMessageReceiver, new IntentFilter(
							"com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
					GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");

				}else
				{
					//show an alert dialog informing user about the no internet connection
					Intent intent = new Intent(EScanAntivirusMainActivity.this, InternetConnectionPopUp.class);
					startActivity(intent);
				}
			} else {
				// Both branches open the anti-theft login page for an existing registration.
				if (GCMRegistrar.isRegisteredOnServer(this)) {
					Intent intent = new Intent(EScanAntivirusMainActivity.this, AntiTheft_LoginActivity.class);
					startActivity(intent);
				} else {

					Intent intent = new Intent(EScanAntivirusMainActivity.this, AntiTheft_LoginActivity.class);
					startActivity(intent);
				}
			}
		}


		// handle the GCM message and done registration
		private final BroadcastReceiver mHandleMessageReceiver =
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// The message text is read but not used; the receiver unregisters itself,
						// so it acts only on the first reply.
						intent.getExtras().getString("message");

						unregisterReceiver(this);
						dismissDialog(DIALOG_PROGRESS);

						Intent newIntent = new Intent(context,AntiTheft_LoginActivity.class);
						newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(newIntent);
					}
				};
		public void restoreSMS(View view) throws IOException {
			WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - restoreSMS", this,0);
			if (isClickable) {
				setIsClickable(false);
				Intent newIntent = new Intent(EScanAntivirusMainActivity.this,SMSbackupDBActivity.class);
				// Opens the SMS page with "type" "2", the counterpart of backupSMS's "1".
				newIntent.putExtra("type", "2");
				startActivity(newIntent);
			}
		}
		
		
		
		
		/**
		 * Responding to the click event of Register Button
		 * @param view
		 */
		public void registerClick(View view)
		{
			WriteLogToFile.write_general_default_log("EScanAntivirusMainActivity - registerClick", this,0);
			// Opens the License page with "isShowPage" true.
			Intent intent = new Intent(this, License.class);
			intent.putExtra("isShowPage", true);
			this.startActivity(intent);
		}
		
		/**
		 * Starting admin class.
		 * @param view
		 */
		public void adminClick(View view)
		{
			WriteLogToFile.write_general_log("EScanAntivirusMainActivity - adminClick", this);
			// ADMINPREF is set before Login opens; finish() then triggers onDestroy, which clears
			// ADMINLOGIN.
			getPref = getSharedPreferences("ADMIN", Context.MODE_PRIVATE);
			SharedPreferences.Editor admin=getPref.edit();
			admin.putBoolean(ADMINPREF, true);
			admin.commit();
			Intent intent = new Intent(this, Login.class);
			this.startActivity(intent);
			finish();
		}
		
		private void onLicenseError(int intString) {
			// Clearing TRLPRD makes onResume skip its admin section, so the tabs disabled here
			// stay disabled until the next resume.
			TRLPRD = false;
			TextView tvLicenseError = (TextView) findViewById(R.id.tvLicError);
			tvLicenseError.setVisibility(View.VISIBLE);
			Button btnRegister = (Button) findViewById(R.id.btnRegister);
			tvLicenseError.setText(intString);
			// One product build hides the register button; all others show it.
			if(CustomizableClass.PRODUCT == CustomizableClass.Products.ALPHAMART)
				btnRegister.setVisibility(View.GONE);
			else
				btnRegister.setVisibility(View.VISIBLE);

			btnRegister.setText(R.string.register_license);
			// Unlike the no-key branch in onResume, this leaves the additional and antivirus tabs
			// enabled.
			antiTheft.setEnabled(false);
			callAndSms.setEnabled(false);
			privacyAdvisor.setEnabled(false);
			backup.setEnabled(false);
			parentalLock.setEnabled(false);
			findViewById(R.id.tvAntivirusLastUpdate).setVisibility(View.GONE);
			btnUpdate.setEnabled(false);
			btnAddition.setEnabled(false);
		
			 antiTheftCloud.setEnabled(false);
			// Turns off protection features before the product-specific parental service stop
			// below.
			SetModuleOff();

			if(CustomizableClass.PRODUCT == CustomizableClass.Products.ANTIVIRUSPRO) {
				Intent ServiceIntent = new Intent(
						this,
						ParentalService.class);
				ServiceIntent.putExtra("isRunning", false);
				ServiceIntent.putExtra("parental_mode", 0);
				startService(ServiceIntent);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor edit = prefs.edit();
				edit.putBoolean(PARENTAL_LOCK_STATE, false);
				edit.putInt("parental_mode", 0);
				edit.commit();
			}

			if(CustomizableClass.PRODUCT == CustomizableClass.Products.ALPHAMART) {
				Intent ServiceIntent = new Intent(
						this,
						ParentalService.class);
				ServiceIntent.putExtra("isRunning", false);
				ServiceIntent.putExtra("parental_mode", 0);
				startService(ServiceIntent);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor edit = prefs.edit();
				edit.putBoolean(PARENTAL_LOCK_STATE, false);
				edit.putInt("parental_mode", 0);
				edit.commit();
			}
		}
	public void SetModuleOff()
	{
		try
		{
			// Stops the parental service and writes false for every anti-theft and parental flag,
			// so the next onResume shows each feature as off; exceptions are only printed.
			Intent ServiceIntent = new Intent(this, ParentalService.class);
			ServiceIntent.putExtra("isRunning", false);
			ServiceIntent.putExtra("parental_mode", 0);
			startService(ServiceIntent);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor edit = prefs.edit();
			edit.putBoolean(PARENTAL_LOCK_STATE, false);
			edit.putBoolean("enable_gps", false);
			edit.putBoolean("IS_INTRUDER_SERVICE_ON", false);
			edit.putBoolean("indruder_state", false);
			edit.putInt("parental_mode", 0);
			edit.putBoolean("antiTheft_data_wipe", false);
			edit.putBoolean("block_state", false);
			edit.putBoolean("enable_gps", false);
			edit.putBoolean("block_state", false);
			edit.commit();
		}catch(Exception ex)
		{ex.printStackTrace();}
	}

	public void modeButtonClick(View view) {
		
		WriteLogToFile.write_general_log("EScanAntivirusMainActivity - mode", this);
		// Non-admin sessions get AdminDialog; otherwise the filter mode page opens with
		// ADMIN_LOGIN_STATUS, since the flag was just read as true.
		getPref = getSharedPreferences("ADMIN", Context.MODE_PRIVATE);
	      Boolean  adminFlag = getPref.getBoolean(ADMINLOGIN, false);
	      if(!adminFlag){
					Intent intent = new Intent(this, AdminDialog.class);
					startActivity(intent);
	       	} else {
			if (isClickable) {
				setIsClickable(false);
				Boolean value = getPref.getBoolean(ADMINLOGIN, false);
				Intent mainFilterPageIntent = new Intent(this,
						mainFilterPage.class);
				if (value) {
					startActivityForResult(mainFilterPageIntent, ADMIN_LOGIN_STATUS);
				} else {
					startActivityForResult(mainFilterPageIntent, 1234);
				}
			}
		}
	}
	
	
	/**
	 * Update progress: "Close" hides the layer, "Uptodate" leaves it unchanged, and any other text
	 * is parsed as the progress value; text that is not a number is caught and only logged.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("some_msg");
			LinearLayout ActivityLayer = (LinearLayout) findViewById(R.id.ActivityLayer);
			ArcProgress arcProgress =(ArcProgress) findViewById(R.id.arc_progress); 
			// Styling is reapplied on every broadcast: transparent background, 320 degree arc,
			// white text and no suffix.
			arcProgress.setBackgroundColor(0);
			arcProgress.setTextSize(17);
			arcProgress.setArcAngle(320);
			arcProgress.setSuffixText("");
			arcProgress.setTextColor(Color.WHITE);
			arcProgress.setBottomTextSize(10);
			if(message.equalsIgnoreCase("Close"))
			{
				ActivityLayer.setVisibility(View.GONE);
			}
			else if (!message.equalsIgnoreCase("Uptodate")) {
				try {
					ActivityLayer.setVisibility(View.VISIBLE);
					arcProgress.setProgress(Integer.parseInt(message));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Scan progress, handled exactly like mReceiver but on the scan layer and its arc.
	 */
	BroadcastReceiver mReceiverScan = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("some_msg");
			LinearLayout ActivityLayer = (LinearLayout) findViewById(R.id.ActivityLayerScan);
			ArcProgress arcProgress =(ArcProgress) findViewById(R.id.arc_progressScan);
			arcProgress.setBackgroundColor(0);
			arcProgress.setTextSize(17);
			arcProgress.setArcAngle(320);
			arcProgress.setSuffixText("");
			arcProgress.setTextColor(Color.WHITE);
			arcProgress.setBottomTextSize(10);
			if(message.equalsIgnoreCase("Close"))
			{
				ActivityLayer.setVisibility(View.GONE);
			}
			else if (!message.equalsIgnoreCase("Uptodate")) {
				try {
					ActivityLayer.setVisibility(View.VISIBLE);
					arcProgress.setProgress(Integer.parseInt(message));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	};

	private boolean isAccessibilitySettingsOn(Context mContext) {
		int accessibilityEnabled = 0;
		// Component string in the same "package/class" form the enabled services setting uses.
		final String service = getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName();
		try {
			// A missing setting leaves accessibilityEnabled at 0, which is treated as off.
			accessibilityEnabled = Settings.Secure.getInt(
					mContext.getApplicationContext().getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
			Log.e(TAG, "Error finding setting, default accessibility to not found: "
					+ e.getMessage());
		}
		// The enabled services setting is colon-separated, for example "a/x.Y:b/z.W" splits into
		// two entries.
		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			String settingValue = Settings.Secure.getString(
					mContext.getApplicationContext().getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					String accessabilityService = mStringColonSplitter.next();

					// Entries are compared ignoring case; the first match returns true.
					if (accessabilityService.equalsIgnoreCase(service)) {
						Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
						WriteLogToFile.write_general_default_log("***ACCESSIBILITY IS Enabled***", this,1);
						return true;
					}
				}
			}
		} else {
			WriteLogToFile.write_general_default_log("***ACCESSIBILITY IS DISABLED***", this,1);
		}

		return false;
	}	
}
