/*
 * Runs an update as both a started and a bound service. onStartCommand refuses to start while a
 * scan runs and reuses an updater that is already active. Otherwise it checks connectivity, posts
 * a progress notification and decodes the stored license key to start a RegistrationThread. The
 * result of that thread arrives on newHandler, which on codes 2003 or 3003 starts one of three
 * updater threads that report to the internal handler. That handler caches each message and
 * forwards it to a bound UI Messenger, broadcasts progress and close events on
 * "com.update.receiver", and on a "status" bundle clears all state, schedules the next weekly
 * update on success and stops the service.
 */
package com.syviNia.antivirus;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.RemoteViews;

import com.syviNia.common.CustomizableClass;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EnDecode;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.KeyData;
import com.syviNia.license.License;
import com.syviNia.license.RegistrationThread;
import com.syviNia.login.InitializingThread;
import com.syviNia.mainTab.R;
import com.syviNia.updater.UpdateException;

import java.util.Date;

public class UpdateService extends Service {
	/**
	 * These values are msg.what codes for the bound Messenger. They overlap the start types (0 and
	 * 1) without clashing, because start types arrive only through the TYPE extra.
	 */
	public static final int MSG_USER_UPDATE_ACTIVITY = 0;
	/**
	 * Start types are read from the TYPE extra. USER_CALLED opens the progress popup at once; any
	 * other value runs with only the notification.
	 */
	public static final int USER_CALLED = 0;
	public static final int MSG_UNREGISTER_USER_ACTIVITY = 1;
	public static final int SCHEDULED_UPDATE = 1;
	public static final String TYPE = "type";

	private Context context;
	/**
	 * Handles requests from clients bound through onBind. The handler is created during
	 * construction, so it runs on the service's main thread.
	 */
	private Messenger mMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_USER_UPDATE_ACTIVITY:
				// A UI that binds partway through an update is sent a fresh copy of the last
				// message, so it can show the current state at once. A copy is needed because a
				// Message that has already been sent cannot be sent again.
				mUIActivity = msg.replyTo;
				if (lastMsg != null) {
					try {
						mUIActivity.send(Message.obtain(lastMsg));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				break;
			case MSG_UNREGISTER_USER_ACTIVITY:
				// Unregistering clears isRunning as well as the reply target.
				isRunning = false;
				mUIActivity = null;
				break;
			// Cancel stops whichever updater is active for the product. IS_UPDATE_ABORTED is
			// written after stopping the IRAN or the normal updater, but not after stopping
			// UpdaterThread.
			case MSG_CANCEL:
				isRunning = false;
				if(CustomizableClass.PRODUCT==CustomizableClass.Products.IRAN){
					if (updateThreadForIRAN != null) {
						updateThreadForIRAN.stopUpdate();
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
						Editor editor = pref.edit();
						editor.putBoolean(IS_UPDATE_ABORTED, true);
						editor.commit();
					}
					
				}
				else{
					if (updateThread != null) {
						updateThread.stopUpdate();
					} else if (updateThreadForNormal != null) {
						updateThreadForNormal.stopUpdate();
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(context);
						Editor editor = pref.edit();
						editor.putBoolean(IS_UPDATE_ABORTED, true);
						editor.commit();
					}
				}
				break;
			}
		}
	});
	/**
	 * Preference keys. IS_NOT_ABOURTED is set to true just before any updater thread is started.
	 */
	public static final String IS_NOT_ABOURTED = "is_not_aborted";
	public static final String IS_UPDATE_ABORTED = "is_update_aborted";
	private int type;
	/**
	 * Notification id for the "update skipped" notice. Posting again with the same id replaces the
	 * earlier notice.
	 */
	private static final int ESCAN_UPDATE_NOTIFICATION = 2;
	private static final int MAX_PROGRESS = 100;

	private RemoteViews contentView;

	// Notification objects to show notifications.
	private Notification notification;
	private NotificationManager nManager;

	// last reported update percentage
	int lastPercent = 0;

	private static final String TAG = "UpdateService";
	private static final int UPDATE_NOTIFICATION = 2;

	public static final String FileupdateURL = "http://updates-ir.example/v2/repository";
	public static final String FileupdateURLNormal = "http://cdn-updates.example/v2/repository";

	static final String updateURLforIRAN = "http://updates-ir.example/av32bit-arm";

	/**
	 * This field is not final. newHandler overwrites it with the address for the device's ABI
	 * before it starts an updater.
	 */
	static String updateURLforNORMAL =
			"http://cdn-updates.example/av32bit-arm";
	// defining message variables
	public static final int MSG_CANCEL = 2;

	// whether an update is running, to prevent duplicate update calls
	public static boolean isRunning=false;

	/**
	 * Binding hands out only the Messenger binder, so clients can talk to the service only through
	 * the message codes above.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// initialize vars
		context = this;
		WriteLogToFile.write_update_log("UpdateService - start", context);
		WriteLogToFile.write_general_log("UpdateService - start", context);

		// A sticky service that the system restarts receives a null intent; there is nothing to
		// run in that case.
		if (intent == null) {
			return START_NOT_STICKY;
		} else {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int type = bundle.getInt(TYPE);
				this.type = type;
				if (!ScanService.isRunning()) {
					// An updater thread already exists. Instead of starting a second one, the
					// progress popup is brought up so the running update is shown.
					if (updateThread != null ||  updateThreadForIRAN != null|| updateThreadForNormal != null) {
						WriteLogToFile.write_update_log("Starting update pop up activity-already update running", context);
						Intent newIntent = new Intent(this,
								UpdatePopUpActivity.class);
						newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(newIntent);
					}else{
						
						// This check-and-set blocks a second start during license registration, a
						// window in which no updater thread field has been set yet.
						if(!isRunning){
							isRunning=true;
							/*
							 * Checking weather there is internet
							 * connection or not
							 */
							ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo activeNetworkInfo = cm
									.getActiveNetworkInfo();
							// With no active network, the connection popup is shown, the flag is
							// reset and the service stops without retrying.
							if (activeNetworkInfo == null) {
								// No internet connection.
								WriteLogToFile.write_update_log(
										"update service - update skipped due to no internet connection.",
										context);
								Intent	intentn = new Intent(this,InternetConnectionPopUp.class);
								intentn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intentn);
								isRunning=false;
								stopSelf();
								return START_NOT_STICKY;
							}
							
							Intent notificationIntent = new Intent(
									this,
									UpdatePopUpActivity.class);
							notificationIntent
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Only user-started updates open the popup immediately; scheduled ones
							// rely on the notification alone.
							if (type == USER_CALLED) {
								startActivity(notificationIntent);
							}
	
							nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	
							notification = commonGlobalVariables.notifyFirst(context,
									getString(R.string.updater_running),
									getString(R.string.update_in_progress), 0,
									notificationIntent);
							/*
							 * Update started.
							 */
							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(this);
							Long.valueOf(EscanEncoder.androidDecode(pref.getString(
									"krt", "AI9")));
							// The key stored under "ktlk" is decoded. A tDecode result of 0 is
							// treated as success, and the key type (1 or 2) becomes the last
							// argument of RegistrationThread.
							String licKey = pref.getString("ktlk", null);
							EnDecode objDecode = new EnDecode();
							if (objDecode.tDecode(licKey.trim().toCharArray()) == 0) {
								KeyData data = objDecode.getResult();
								if (data.getTypeOfLic() == 1) {
									// RegistrationThread reports the server's answer to
									// newHandler, which decides whether the actual update starts.
									new RegistrationThread(this, newHandler, 1,
											1)
											.start();
								} else if (data.getTypeOfLic() == 2) {
									new RegistrationThread(this, newHandler, 1,
											2)
											.start();
								}
							} else {
								// A decode failure is pushed through handler as a "status" error,
								// so the UI forwarding and the cleanup follow the same path as any
								// updater failure.
								Message myMessage = new Message();
								String message = getString(R.string.update_terminated_due_to_unknown_error_please_try_again_);
								Bundle resBundle = new Bundle();
								resBundle.putString("status",
										"error");
								if (message != null) {
									resBundle.putString(
											"message", message);
								}
								myMessage.obj = resBundle;
								handler.sendMessage(myMessage);
								isRunning=false;
								stopSelf();
							}
						}
					}					
					// START_STICKY lets the system restart the service if it is killed mid-update;
					// that restart arrives with the null intent handled above.
					return START_STICKY;
				} else {
					// A scan is in progress. A user-started update gets an information popup,
					// while a scheduled one posts a "skipped" notification.
					if (type == USER_CALLED) {

						Intent newIntent = new Intent(this,
								InformationPopUpActivity.class);
						newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(newIntent);
	
					} else {
						// Schedule scan is running. So we can not perform
						// update.
						// Need to show notification showing update is skipped.
						WriteLogToFile.write_update_log(
								"update skipped due to scan in progress", context);
						String msg = getString(R.string.update_skipped_due_to_scan_in_progress);
						Notification notification = new Notification(
								R.drawable.logo_default,
								getString(R.string.update_skipped),
								System.currentTimeMillis());
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						RemoteViews contentView;
						// changeNotificationBg picks between the two notification layouts; both
						// have the same logo and message ids.
						if (commonGlobalVariables.changeNotificationBg()) {
							contentView = new RemoteViews(
									context.getPackageName(),
									R.layout.ics_missed_notification);
						} else {
							contentView = new RemoteViews(
									context.getPackageName(),
									R.layout.missed_notification_layout);
						}

						contentView.setImageViewResource(R.id.ivContentLogo,
								R.drawable.logo_default);

						contentView.setTextViewText(R.id.tvMessage,
								Html.fromHtml(msg));
						notification.contentView = contentView;
						NotificationManager nManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						// Tapping the notice opens License the way the launcher would.
						Intent mintent = new Intent(context, License.class);
						mintent.setAction(Intent.ACTION_MAIN);
						mintent.addCategory(Intent.CATEGORY_LAUNCHER);
						mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						PendingIntent contentIntent = PendingIntent
								.getActivity(context, 0, mintent, Notification.FLAG_AUTO_CANCEL);
						notification.contentIntent = contentIntent;
						nManager.notify(ESCAN_UPDATE_NOTIFICATION, notification);
	
					}
					// Nothing was started, so the service should not be restarted.
					return START_NOT_STICKY;
				}
			} else {
				return START_NOT_STICKY;
			}
		}

	}

	// actual handler for update thread
	private Handler handler = new Handler() {
		// Receives every progress and result message from the updater threads, and the error
		// messages built in this class.
		@Override
		public void handleMessage(Message msg) {
			// forward the message to the bound UI, if any
			lastMsg = Message.obtain(msg);
			if (mUIActivity != null) {
				try {
					mUIActivity.send(Message.obtain(msg));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			// if status key comes update or error has occurred
			Bundle bundle = (Bundle) msg.obj;
			if (bundle.containsKey("status")) {

				// Clearing all thread references lets the next onStartCommand start a new update
				// instead of only showing the popup.
				updateThread = null;
				updateThreadForIRAN = null;
				updateThreadForNormal = null;

				mUIActivity = null;
				nManager = null;

				// A status of "update" means the update succeeded.
				if (bundle.getString("status").trim().equalsIgnoreCase("update")) {

					// status 'update' means the update completed successfully

					//close progress bar pop up
					Intent i = new Intent("com.update.receiver").putExtra("some_msg", "Close");
	    			sendBroadcast(i);
	    			
					// Logic to set schedule broadcast on next week
					long updateTime = new Date().getTime();
					Intent intent = new Intent(context,
							Schedule_Scan_BroadCast.class);
					intent.setAction("updateNotification");
					PendingIntent sender = PendingIntent.getBroadcast(context,
							0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					am.cancel(sender);
					// one week later
					am.set(AlarmManager.RTC_WAKEUP, updateTime
							+ (7 * 24 * 60 * 60 * 1000L),
							sender);

					// refresh the stored update date
					new InitializingThread(context).getUpdateDate();
					
					isRunning=false;

				} else if (bundle.getString("status").trim()
						.equalsIgnoreCase("error")) {
					// status held 'error'. Get internet connection popup here.
					// Unsuccessfull update
					//close progress bar pop up
					Intent i = new Intent("com.update.receiver").putExtra("some_msg", "Close");
	    			sendBroadcast(i);
	    			// The connection popup appears only for errors that carry a "code" other than
	    			// UpdateException.Stopped, so a cancelled update ends quietly. Errors built in
	    			// this class carry no code and show no popup.
	    			if (bundle.containsKey("code")) {
						if (bundle.getInt("code") != UpdateException.Stopped) {
							// if update is not canceled by the user then only
							// show the connection popup
							Intent intent = new Intent(UpdateService.this,
									InternetConnectionPopUp.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				}
				// This runs for both success and error, after which the flag is cleared and the
				// service stops.
				commonGlobalVariables.notifyFirst(UpdateService.this);
				isRunning=false;
				stopSelf();
			}

			// if percentage variable comes then update update progress bar
			if (bundle.containsKey("percentage")) {
				int percent = bundle.getInt("percentage");
				// Only progress that does not go down is shown, but lastPercent is always updated.
				// For example, with lastPercent at 80, a 5 is not shown and lastPercent becomes 5;
				// a following 10 is then shown.
				if (percent >= lastPercent) {
					//Send percent to  ProgressBar Pop up
					Intent i = new Intent("com.update.receiver").putExtra("some_msg", String.valueOf(percent));
	    			sendBroadcast(i);
					
					((commonGlobalVariables) getApplication()).updateProgressBar(
							percent, getString(R.string.update_percentage)
									+ " : " + percent);
				}
				lastPercent = percent; // remember the last percentage
			}
		};
	};
	// last message which is sent to UI. This message is sent when Binder to UI
	// is bonded.
	private Message lastMsg = null;
	private Messenger mUIActivity = null;
	private UpdaterThreadForNormal updateThreadForNormal = null;
	private UpdaterThread updateThread = null;
	private UpdaterThreadForIRAN updateThreadForIRAN = null;
	
	/**
	 * Receives the outcome of RegistrationThread. msg.what is the result and msg.arg1 is the
	 * server code, and both are logged first.
	 */
	Handler newHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			WriteLogToFile.write_update_log(
					"Code of the server response =" + msg.what + "code="
							+ msg.arg1, context);
			Bundle resBundle = null;
			Message myMessage = null;
			switch (msg.what) {

			// The server rejected the request, and arg1 picks the message. An unlisted code such
			// as 1020 gives the activation-failed text followed by "(Error Code :1020)".
			case -14:
				myMessage = new Message();
				String message = getString(R.string.update_terminated_due_to_unknown_error_please_try_again_);
				String message1;
				if (msg.arg1 == 1009) {
					message1 = getString(R.string.device_date_not_correct_please_correct_the_date_and_try_again);
				} else if (msg.arg1 == 1005) {
					message1 = getString(R.string.invalid_license_key);
				} else if (msg.arg1 == 1007) {
					SharedPreferences prefTwo = PreferenceManager
							.getDefaultSharedPreferences(UpdateService.this);
					// When the key is reported as in use on another device, "kisl" is also stored
					// as true.
					prefTwo.edit().putBoolean("kisl", true).commit();
					message1 = getString(R.string.license_key_is_already_in_use_on_another_device);
				} else if (msg.arg1 == 1006) {
					message1 = getString(R.string.license_key_expired_);
				} else if (msg.arg1 == 1010) {
					message1 = getString(R.string.application_is_deactive);
				} else if (msg.arg1 == 1011) {
					message1 = getString(R.string.short_code_does_not_match);
				} else if (msg.arg1 == 1012) {
					message1 = getString(R.string.invalid_secret_code);
				} else if (msg.arg1 == 1013) {
					message1 = getString(R.string.invalid_ip);
				} else if (msg.arg1 == 1014) {
					message1 = getString(R.string.invalid_keyword);
				} else if (msg.arg1 == 1015) {
					message1 = getString(R.string.your_key_has_been_suspended_by_the_administrator);
				} else {
					message1 = getString(R.string.server_response_activation_failed)
							+ " (Error Code :" + msg.arg1 + ")";
				}
				// Errors are routed through handler so that the popup close broadcast, the
				// notification call and stopSelf all happen there.
				resBundle = new Bundle();
				resBundle.putString("status",
						"error");
				if (message1 != null) {
					resBundle.putString("message", message1);
				}
				myMessage.obj = resBundle;
				handler.sendMessage(myMessage);
				isRunning=false;
				stopSelf();
				break;
			case 2001:
			case 2002:
			case 3001:
			case 3002:
				// trial expiry, suspend, full key expiry, suspend
				myMessage = new Message();
				if (msg.what == 2001) {
					message = getString(R.string.trial_period_expired);
				} else if (msg.what == 2002) {
					message = getString(R.string.your_trial_period_is_suspended);
				} else if (msg.what == 3001) {
					message = getString(R.string.license_key_expired);
				} else {
					message = getString(R.string.your_license_is_suspended);
				}
				resBundle = new Bundle();
				resBundle.putString("status",
						"error");
				if (message != null) {
					resBundle.putString("message", message);
				}
				myMessage.obj = resBundle;
				handler.sendMessage(myMessage);
				isRunning=false;
				stopSelf();
				break;
			// Registration succeeded, so the real update starts. It downloads through the cache
			// directory into the path returned by getNewDatabasePath.
			case 2003:
			case 3003:
				// trial success
				// Key registered successfully.--- UpdaterStrated .

				if (CustomizableClass.PRODUCT == CustomizableClass.Products.IRAN) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(UpdateService.this);
					String databasePath = commonGlobalVariables
							.getNewDatabasePath(context);
					
					String tempPath = getCacheDir().getPath();
					Editor edit = prefs.edit();
					edit.putBoolean(IS_NOT_ABOURTED, true);
					edit.commit();
									
					updateThreadForIRAN = new UpdaterThreadForIRAN(handler,databasePath, updateURLforIRAN, tempPath,UpdateService.this);
					updateThreadForIRAN.start();
					isRunning=true;
					
				} else {
					
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(UpdateService.this);
					
					// update code
					String databasePath = commonGlobalVariables
							.getNewDatabasePath(context);
					
					String tempPath = getCacheDir().getPath();
				
					Editor edit = prefs.edit();
					edit.putBoolean(IS_NOT_ABOURTED, true);
					edit.commit();
					
					// x86 url in order to support x86 devices
					if(Build.CPU_ABI.contains("x86")){
						
					 	updateURLforNORMAL =
						  "http://cdn-updates.example/x86-apk";
						  
					
						updateThread = new UpdaterThread(handler, databasePath,
								updateURLforNORMAL, tempPath,UpdateService.this);
						updateThread.start();
					
					}else{
						
						 updateURLforNORMAL =
						  "http://cdn-updates.example/av32bit-arm";
						 
					
						updateThreadForNormal = new UpdaterThreadForNormal(handler,
								databasePath, updateURLforNORMAL, tempPath,
								UpdateService.this);
						updateThreadForNormal.start();
					
					}
					
					// isRunning stays true until handler receives a "status" bundle.
					isRunning=true;
				}
				break;
			// Any other result code, including ones the code above does not expect, ends the run
			// as an unknown error.
			default:
				// Error.-- Unknown error might have occurred.
				// Try again later
				myMessage = new Message();
				message = getString(R.string.update_terminated_due_to_unknown_error_please_try_again_);
				resBundle = new Bundle();
				resBundle.putString("status",
						"error");
				if (message != null) {
					resBundle.putString("message", message);
				}
				myMessage.obj = resBundle;
				handler.sendMessage(myMessage);
				isRunning=false;
				stopSelf();
				break;
			}
		}
	};

}
