/*
 * Runs antivirus scans in an Android service and relays their progress to bound activities. For
 * each SCAN command, onStartCommand either starts an InstallationScanThread for a newly installed
 * package or an AVScanThread for the other scan types, and both threads share one lock object. If
 * a scan is already running, an information popup opens instead; if an update is running, a "scan
 * skipped" notification is shown. Scan threads report back through handlers: CustomHandler
 * forwards each message to the registered client, runs a one-second elapsed-time timer and a wake
 * lock, pauses on each detection until an action activity answers, and opens a report at the end.
 * Clients bind to mMessenger to register, pause, resume or cancel, and the service stops itself
 * once neither kind of scan thread remains.
 */
package com.syviNia.antivirus;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import com.lantavia.antimalware.BDAVException;
import com.lantavia.antimalware.BDAVSDK;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.License;
import com.syviNia.mainTab.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The static isRunning and isPaused flags are read by other components through the static getters
 * and by the timer task, and they describe the single regular scan this service allows at a time.
 */
public class ScanService extends Service {

	private static final String TAG = "ScanService";
	/**
	 * Notification id used only for the "scan skipped during update" notice.
	 */
	private static final int ESCAN_SCAN_NOTIFICATION = 2;
	/**
	 * Message codes exchanged with clients; several values repeat other constants below (0, 1, 2),
	 * so a code only has meaning within the switch or client that reads it.
	 */
	public static final int MSG_SCAN_MESSAGE = 0;
	public final static int MSG_TIME_VALUE = 1;
	public static final int MSG_CANCEL = 4;
	public static final int MSG_RESUME = 5;
	public final static int MSG_PAUSE = 3;
	public static final int MSG_UNREGISTER_CLIENT = 6;

	
	/**
	 * Also accepted as commands in onStartCommand, where SCAN_ACTIVITY (2) and VIRUS_ACTIVITY (1,
	 * same as CLOSE) just return START_STICKY.
	 */
	public final static int SCAN_ACTIVITY = 2;
	public final static int VIRUS_ACTIVITY = 1;
	public static final String SCAN_TYPE = "scan_type";
	
	private static boolean isRunning = false;
	private static boolean isPaused = false;

	private NotificationManager nManager;
	
	private AVScanThread scanThread;
	private Notification notification;
	private int scanType;

	/**
	 * Counts of detections the user chose to delete or to skip, raised from
	 * MSG_FROM_USER_ACTION_ACTIVITY replies and reported in ReportActivity.
	 */
	private int deleteCount=0;
	/**
	 * Set to the service itself at the start of onStartCommand; the handlers and
	 * createMyNotification use it, so they assume a start command came first.
	 */
	private Context context;


	/**
	 * Receives the InstallationScanThread result as a Bundle in msg.obj. An "infected" key opens
	 * the installation action activity with the APK path and threat name; otherwise an
	 * auto-cancelling notification reports the installed application.
	 */
	private Handler installationHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = (Bundle)msg.obj;
			if(b.containsKey("infected"))
			{
				playSound();

				Intent newIntent = new Intent(context,InstallationVirusActionActivity.class);

				Bundle bundle = new Bundle();
				bundle.putString("filePath", b.getString("path"));
				bundle.putString("threatName", b.getString("infected"));
				newIntent.putExtras(bundle);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(newIntent);

			}
			else
			{
				// The label falls back to scanPath, which holds the package name, when the
				// application label could not be loaded.
				NotificationManager nManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.logo_default, String.format(
								getString(R.string.installed_application) + " : ",
								applicationName != null ? applicationName : scanPath), 
								System.currentTimeMillis());
				
				
				   notification.flags = Notification.FLAG_AUTO_CANCEL;
			
						RemoteViews contentView = null;
						
							
						// The layout follows the shared notification-background setting; both
						// layouts are filled through the same ivContentLogo and tvMessage ids.
						if(commonGlobalVariables.changeNotificationBg())
						{
							
							contentView = new RemoteViews(context.getPackageName(),R.layout.ics_custom_notification);
						}
						else
						{
						contentView = new RemoteViews(context.getPackageName(),R.layout.missed_notification_layout);
						}
						
						contentView.setImageViewResource(R.id.ivContentLogo, R.drawable.logo_default);
						contentView.setTextViewText(R.id.tvMessage,Html.fromHtml(String.format(getString(R.string.installed_application)
								,applicationName != null ? applicationName : scanPath)));
						notification.contentView=contentView;
						

				// Tapping the notification opens the License activity as a launcher intent,
				// resetting its task if needed.
				Intent mintent = new Intent(context, License.class);
				mintent.setAction(Intent.ACTION_MAIN);
				mintent.addCategory(Intent.CATEGORY_LAUNCHER);
				mintent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				
				
				PendingIntent contentIntent = PendingIntent.getActivity(context,
						0, mintent, Notification.FLAG_AUTO_CANCEL);

				
				notification.contentIntent = contentIntent;
				// Each later installation result replaces the previous notice, because all of them
				// use the same id, INSTALLED_APPLICATION_SAFE (10).
				nManager.notify(INSTALLED_APPLICATION_SAFE, notification);	

				

			}
		
			// Clearing the field marks the installation scan as done; the service stops only if no
			// regular scan thread still needs it, mirroring the check in CustomHandler's end
			// branch.
			installationScanThread = null;
			if(scanThread == null)
				stopSelf();
		}
	};

	/**
	 * Non-null while an installation scan is in progress; it is checked before stopSelf after a
	 * regular scan ends.
	 */
	private InstallationScanThread installationScanThread = null;

	/**
	 * Copy of the latest scan-thread message, replayed to a client that registers later so its
	 * screen can catch up.
	 */
	private Message lastMessage = null;

	private Messenger mInformationActivity = null;

	/**
	 * Handler behind the bound Messenger, created on the main thread like CustomHandler, so the
	 * two do not update the shared fields concurrently.
	 */
	final Messenger mMessenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) 
			{
			case MSG_FROM_USER_SCAN_ACTIVITY:
				// The replyTo Messenger becomes the single client for progress, time and pause
				// state; a new registration replaces the previous one.
				mUserActivity = msg.replyTo;
				try {
					if(lastMessage != null)
						mUserActivity.send(Message.obtain(lastMessage));

				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Re-sends the pause state: a running thread is resumed and the client told
				// "resumed", otherwise the thread is paused and the client told "paused".
				if(scanThread != null) {
					if(scanThread.isThreadRunning())
						resumeThread();
					else
						pauseThread();
				}
				break;
				
			case MSG_FROM_USER_ACTION_ACTIVITY:
				
				// Points the progress notification back at the scan time screen, replacing the
				// virus action target set while a detection awaited an answer.
				Intent notificationIntent = new Intent(ScanService.this,ScanTimeActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				notificationIntent.putExtra("scan_type", scanType);

				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						notificationIntent, 2);

				if(notification!=null)
				{
					notification.contentIntent = contentIntent;
				}

				
				Bundle bundle = msg.getData();
				if(bundle != null)
				{
					// The action activity's answer to a detection: the scan paused in
					// CustomHandler resumes, and the choice is counted, true as deleted and false
					// as skipped.
					if(bundle.containsKey("isDeleted"))
					
					{
						resumeThread();
						if(bundle.getBoolean("isDeleted"))deleteCount++;
						else skippedCount++;
					}
				}

				break;
			case MSG_CANCEL:
				WriteLogToFile.write_general_log("Scan Service - cancel", context);
				// Only asks the thread to abort; no service state is cleared here.
				if(scanThread != null)
					scanThread.abortScan();
				break;
			case MSG_PAUSE:
				WriteLogToFile.write_general_log("Scan Service - pause", context);
				pauseThread();

				break;
			case MSG_RESUME:
				WriteLogToFile.write_general_log("Scan Service - resume", context);
				resumeThread();
				break;
			case MSG_UNREGISTER_CLIENT:
				mUserActivity = null;
				break;
			case MSG_FROM_INFORMATION_POPUP:
				mInformationActivity = msg.replyTo;
				Log.v("reply to ", "added");
				break;
			case MSG_MAXIMIZE_POPUP:
				// Reopens the scan time screen with the type saved by createMyNotification,
				// defaulting to a full scan when none was stored.
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				int type = preferences.getInt("ScanType", AV_service.FULL_SCAN);

				Intent newIntent =new Intent( context, ScanTimeActivity.class);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				newIntent.putExtra("scan_type", type);
				startActivity(newIntent);
				break;
			case MSG_UNREGISTER_INFO:
				mInformationActivity = null;
				break;
			}
		}


	});

	/**
	 * Messenger of the registered scan activity, or null; every send to it is guarded by a null
	 * check, and a RemoteException is only printed.
	 */
	private Messenger mUserActivity = null;

	/**
	 * Created on the first SCAN command and passed to both kinds of scan thread, so all of them
	 * share the same lock.
	 */
	private Object scanLock = null;

	/**
	 * Number of detections reported by the regular scan, raised in CustomHandler and sent to the
	 * report.
	 */
	private int virusCount;

	/**
	 * Path or package name from the scanPath extra; installation scans look it up as a package
	 * name, and the value is kept from the last SCAN command that supplied one.
	 */
	private String scanPath;

	private String applicationName;
	
	private int skippedCount = 0;
	protected Timer timer;
		/**
		 * Receives the elapsed seconds in arg1 from the timer task, formats them, and sends
		 * MSG_TIME_VALUE to the client with the text under TIME_STRING.
		 */
		private Handler timeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The latest formatted time is kept so the end report can include it even when no
			// client is bound.
			timeString = timeString(msg.arg1);
			if (mUserActivity != null) {
				try {
					Message copyMsg = Message.obtain();
					copyMsg.what = MSG_TIME_VALUE;
					Bundle mbundle = new Bundle();
					mbundle.putString(TIME_STRING, timeString);
					copyMsg.setData(mbundle);
					mUserActivity.send(copyMsg);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Seconds counted while not paused, reset to zero at each scan start.
	 */
	protected int timerCount = 0;
	TimerTask timerTask = null;

	private RemoteViews contentView ;
	public static final String COMMAND = "command";
	public static final int SCAN = 0;
	public static final int CLOSE =1;
	public static final int INSTALLED_APPLICATION_SAFE = 10;
	public static final int MSG_FROM_USER_ACTION_ACTIVITY = 2;
	public static final String SCAN_PATH = "scanPath";
	public static final String TIME_STRING = "timeString"; 
	public static final String IS_DELETED = "isDeleted";
	public static final int MSG_FROM_INFORMATION_POPUP = 7;
	public static final int MSG_FROM_USER_SCAN_ACTIVITY = 1;
	public static final int MSG_START_FROM_RECEIVER = 0;
	public static final int MSG_MAXIMIZE_POPUP = 8;
	public static final int MSG_UNREGISTER_INFO = 9 ;
	/**
	 * Starts as "00:00:00" so a report sent before any tick still has a time.
	 */
	private String timeString = timeString(0);
	public static final String SHOW_SCAN_ACTIVITY = "showScanActYyivity";
	
	
	
	/**
	 * Re-arms one wake-up alarm to broadcast "updateNotification" a week later (7*24*60*60*1000 =
	 * 604,800,000 ms, within int range before it is added to the long time), cancelling any
	 * pending alarm with the same intent first. It then stores a new database path in preferences
	 * for later engine inits.
	 */
	private static void changeDatabasePath(Context c) {
		long updateTime = new Date().getTime();

		Intent intent = new Intent(c, Schedule_Scan_BroadCast.class);
		intent.setAction("updateNotification");
		PendingIntent sender = PendingIntent.getBroadcast(c, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) c
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		am.set(AlarmManager.RTC_WAKEUP,
				7 * 24 * 60 * 60 * 1000 + updateTime, sender);

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(c);

		SharedPreferences.Editor editor = pref.edit();

		String databasePath = commonGlobalVariables.getNewDatabasePath(c);

		editor.putString("databasePath",databasePath );
		editor.commit();

	}
	public static boolean isPaused() {
		return isPaused;
	}

	public static boolean isRunning() {
		return isRunning;
	}


	/**
	 * Formats seconds as zero-padded HH:MM:SS. For example, 3725 gives sec 5 and min 62, then
	 * hours 1 and min 2, so "01:02:05"; hours above 99 print in full.
	 */
	public static String timeString(int time) {

		int sec = time % 60;
		int min = time / 60;
		int hours = min / 60;
		min = min % 60;
		return new StringBuilder()
		.append((hours > 9) ? String.valueOf(hours) : "0"
				+ String.valueOf(hours)).append(":")
				.append((min > 9) ? String.valueOf(min) : "0"
						+ String.valueOf(min)).append(":")
						.append((sec > 9) ? String.valueOf(sec) : "0"
								+ String.valueOf(sec)).toString();

	}


	/**
	 * Test-loads the engine with the stored database path and the cache directory, then releases
	 * it. A native link error, an engine exception or any other exception switches to a new
	 * database path through changeDatabasePath.
	 */
	public static boolean verifyAVDatabase(Context context) {
		
		WriteLogToFile.write_general_log("Scan Service - verify db", context);
		
		try {
			String tempPath = context.getCacheDir().getPath();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String databasePath = prefs.getString("databasePath","not found");

			BDAVSDK avSDK = new BDAVSDK();
			avSDK.init(databasePath, tempPath);
			avSDK.destroy();
		}
		catch (UnsatisfiedLinkError bdav) {
			changeDatabasePath(context);
			return true;
		}
		catch (BDAVException bdav) {
			changeDatabasePath(context);
			return true;
		}			
		catch (Exception e) {
			changeDatabasePath(context);
			return true;
		}
		// Every path returns true, including the recovery paths.
		return true;
	}
	
	
	
	

	/**
	 * Picks the progress text by scan type, using the full scan label for unlisted types, and
	 * shows it through notifyFirst with an intent to the scan time screen.
	 */
	public void createMyNotification() {


		nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String NotificationString = getString(R.string.full_scan);

		switch (scanType) {
		case AV_service.FULL_SCAN:
			NotificationString = getString(R.string.full_scan_in_progress_);
			break;
		case AV_service.FOLDER_SCAN:
			NotificationString = getString(R.string.folder_scan_in_progress_);
			break;
		case AV_service.INSTALLATION_SCAN:
			NotificationString = getString(R.string.scanning_new_installation_) + " : "
			+scanPath;
			break;
		case AV_service.SCHEDULED_SCAN:
			NotificationString = getString(R.string.schedule_scan_in_progress_);
			break;
		case AV_service.MEMORY_SCAN:
			NotificationString = getString(R.string.memory_scan_in_progress_);
			break;
			
		}
		
		Intent notificationIntent = new Intent(ScanService.this,ScanTimeActivity.class);
		
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		notificationIntent.putExtra("scan_type", scanType);
		
		// The type is saved so MSG_MAXIMIZE_POPUP can later reopen the screen with it.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("ScanType", scanType);
		edit.commit();
		
		
		notification = commonGlobalVariables.notifyFirst(context, NotificationString, getString(R.string.scanning_In_Progress), 0 ,notificationIntent);
		
		// Only full, folder and memory scans open the scan time screen at once; scheduled and
		// installation scans show just the notification.
		if (scanType == AV_service.FULL_SCAN || scanType == AV_service.FOLDER_SCAN || scanType == AV_service.MEMORY_SCAN) {
			
			startActivity(notificationIntent);
			
		} 
		
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients reach the service only through this Messenger.
		return mMessenger.getBinder();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cleared here as well, so other components never see isRunning set once the service is
		// destroyed.
		isRunning = false;
		// nManager is set by createMyNotification and cleared by the end branch, so notifyFirst
		// runs here only when the end branch has not already made this call.
		if(nManager != null) 
		{
			commonGlobalVariables.notifyFirst(ScanService.this);
			nManager = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		context = this;

		// A null intent arrives when the system restarts the sticky service; with no command to
		// run, the service asks not to be restarted again.
		if(intent == null){
			return Service.START_NOT_STICKY;
		}
		 
			Bundle bundle = intent.getExtras();
			

			if (bundle!=null && bundle.containsKey(COMMAND)) {

				int command = bundle.getInt(COMMAND);

				switch (command) {
				case SCAN:
					
					
				// The database is verified only when no regular scan thread exists.
				if (scanThread == null) {

					if( !verifyAVDatabase(context) )
					{
						ScanService.this.notification = commonGlobalVariables.notifyFirst(ScanService.this);
						return Service.START_NOT_STICKY;
					}

				}

				

					
				// A missing scan_type means a full scan.
				scanType = AV_service.FULL_SCAN;
				if (bundle.containsKey("scan_type"))
				scanType = bundle
				.getInt("scan_type");
				 if (bundle.containsKey("scanPath"))
				scanPath = bundle
				.getString("scanPath");
				// The lock is created once and reused for every later thread.
				if (scanLock == null)
					scanLock = new Object();


			
				// Installation scans check neither isRunning nor UpdateService, so one can run
				// beside a regular scan.
				if (scanType == AV_service.INSTALLATION_SCAN) {
					try {

						String path = null;
						try {
							// scanPath is treated as a package name, and publicSourceDir gives its
							// APK path; if the package is unknown, path stays null and
							// applicationName keeps its earlier value.
							ApplicationInfo applicationInfo = context
							.getPackageManager().getApplicationInfo(scanPath, 0);
							path = applicationInfo.publicSourceDir;
							applicationName = applicationInfo.loadLabel(getPackageManager()).toString();
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}

						SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(ScanService.this);
						String databasePath = prefs.getString("databasePath",
						"not found");

						// Results come back to installationHandler.
						installationScanThread = new InstallationScanThread(
								installationHandler, getPackageManager(),
								ScanService.this, path);
						installationScanThread.init(databasePath, getCacheDir()
								.getPath(), scanLock);

						installationScanThread.start();

					} catch (BDAVException e) {
						Log.v("", e.getMessage());
						installationScanThread = null;
					}
					catch (UnsatisfiedLinkError e) {
						Log.v("", e.getMessage());
						installationScanThread = null;
					}
					// A thread whose engine did not start sends no result, so the installation handler's
					// stop check is made here.
					if(installationScanThread == null && scanThread == null)
						stopSelf();

				} else {
					// Only one regular scan runs at a time: a request while one runs opens the
					// information popup instead, except for scheduled scans, which are dropped.
					if(!isRunning) 
					{
						// A running update blocks the scan; the user gets a "scan skipped"
						// notification, and the service asks not to be restarted.
						if(!UpdateService.isRunning) 
						{


							// The notification is created first so its field exists when
							// detections later repoint its content intent.
							createMyNotification();
							if (scanThread != null)
								scanThread.abortScan();
							try {

								SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(ScanService.this);
								String databasePath = prefs.getString("databasePath",
								"not found");

								// CustomHandler, created here on the main thread, receives every
								// status, detection and progress message from the thread.
								scanThread = new AVScanThread(new CustomHandler(),
										getPackageManager(), ScanService.this,
										scanType, scanPath);
								scanThread.init(databasePath, getCacheDir().getPath(),
										scanLock);
							} catch (BDAVException e) {

							}
							catch (UnsatisfiedLinkError e) {

							}
							scanThread.start();
							// Set after start, so a later SCAN command goes to the popup branch.
							isRunning = true;

						}
						else
						{


							String msg = getString(R.string.scan_skipped_due_to_update_in_progress);



							Notification notification = new Notification(
									R.drawable.logo_default, getString(R.string.scan_skipped),
									System.currentTimeMillis());

							notification.flags = Notification.FLAG_AUTO_CANCEL;


							RemoteViews contentView = null;


							if(commonGlobalVariables.changeNotificationBg())
							{

								contentView = new RemoteViews(context.getPackageName(),R.layout.ics_missed_notification);
							}
							else
							{
								contentView = new RemoteViews(context.getPackageName(),R.layout.missed_notification_layout);
							}

							contentView.setImageViewResource(R.id.ivContentLogo, R.drawable.logo_default);
							contentView.setTextViewText(R.id.tvMessage,Html.fromHtml(msg));
							notification.contentView=contentView;


							NotificationManager nManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);

							Intent mintent = new Intent(context, License.class);
							mintent.setAction(Intent.ACTION_MAIN);
							mintent.addCategory(Intent.CATEGORY_LAUNCHER);
							mintent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
									| Intent.FLAG_ACTIVITY_NEW_TASK);
							PendingIntent contentIntent = PendingIntent.getActivity(context,
									0, mintent, Notification.FLAG_AUTO_CANCEL);


							notification.contentIntent = contentIntent;
							nManager.notify(ESCAN_SCAN_NOTIFICATION, notification);	
							return Service.START_NOT_STICKY;
						}


					}



					else if ( isRunning && scanType != AV_service.SCHEDULED_SCAN)
					{


						Intent newIntent =new Intent( ScanService.this, InformationPopUpActivity.class);
						newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(newIntent); 
					}
				}
				
				

				break;
				// CLOSE and SCAN_ACTIVITY return START_STICKY directly, the same result as unknown
				// commands and bundles without a command.
				case CLOSE:
				case SCAN_ACTIVITY:
					return Service.START_STICKY;
				}
			}

			return Service.START_STICKY;

		
	}

	/**
	 * isPaused is set only when a thread exists, but the client is told "paused" in either case
	 * through a Bundle in msg.obj.
	 */
	private void pauseThread(){
		// pause scan
		if (scanThread != null) {
			isPaused = true;
			scanThread.Pause();
		}

		if (mUserActivity != null) {
			Message copyMsg = Message.obtain();
			Bundle mbundle = new Bundle();

			mbundle.putString("paused", "paused");
			copyMsg.obj = mbundle;
			try {
				mUserActivity.send(copyMsg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Plays only when no call is active. The music stream is set to twice the ring volume, so ring
	 * level 5 asks for 10, and the sound itself also needs the "sound" preference, which defaults
	 * to on.
	 */
	public void playSound()
	{
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		int state = tMgr.getCallState();
		if(state == TelephonyManager.CALL_STATE_IDLE)
		{

			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_RING) * 2, AudioManager.FLAG_ALLOW_RINGER_MODES);

			SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
			boolean preference = prefs.getBoolean("sound", true);
			if(preference) {
				MediaPlayer mPlayer = MediaPlayer.create(context, R.raw.infected);
				mPlayer.start();
			}
		}		
	}

	/**
	 * Mirror of pauseThread: it clears isPaused only when a thread exists and always tells a
	 * registered client "resumed".
	 */
	private void resumeThread() {
		// resume scan
		if (scanThread != null) {
			scanThread.Resume();
			isPaused = false;
		}

		if (mUserActivity != null) {
			Message copyMsg = Message.obtain();
			Bundle mbundle = new Bundle();
			mbundle.putString("resumed", "resumed");
			copyMsg.obj = mbundle;
			try {
				mUserActivity.send(copyMsg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives every message from AVScanThread on the main thread. Each message is remembered for
	 * replay and forwarded to the client, then the Bundle in msg.obj is read for status, detection
	 * and progress keys.
	 */
	private class CustomHandler extends Handler {
		/**
		 * Acquired on the start status and released on the end status, keeping the CPU awake
		 * during the scan.
		 */
		private PowerManager.WakeLock newWakeLock;

		@Override
		public void handleMessage(Message msg1) {

			// Message.obtain copies the message because the original is recycled after it is
			// handled.
			lastMessage = Message.obtain(msg1);

			if (mUserActivity != null) {
				try {
					mUserActivity.send(Message.obtain(msg1));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			Bundle res = (Bundle) msg1.obj;

			if (res.containsKey("status")) {
				if (res.getString("status").equals("start")) {

					// The task below runs on the Timer thread every 1000 ms, starting with no
					// delay, and only posts to timeHandler; it skips ticks while isPaused is set,
					// so paused time is not counted.
					timerCount = 0;

					timer = new Timer();

					timerTask = new TimerTask() {

						@Override
						public void run() {
							if (!isPaused) {
								timerCount++;
								Message msg = new Message();
								msg.arg1 = timerCount;
								timeHandler.sendMessage(msg);
							}
						}
					};

					timer.schedule(timerTask, 0, 1000);


					PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
					newWakeLock  = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
					newWakeLock.acquire();
				
					// A start message carries nothing else to process.
					return;
				}

				else if (res.getString("status").equals("end")) 
				{

					
					
					// Stops the ticking before the report, so timeString holds the final elapsed
					// time.
					timer.purge();
					timer.cancel();
					timerTask.cancel(); 


					timerTask=null;
					timer=null;
					scanThread = null; 
					// Clearing the thread and the flag lets the next SCAN command start a new
					// scan.
					isRunning = false;
					
					// Tells listeners on the com.scan.receiver action that the scan closed;
					// percentages go out on the same action.
					Intent i = new Intent("com.scan.receiver").putExtra("some_msg", "Close");
					sendBroadcast(i);

					Intent mintent = new Intent(context, License.class);
					mintent.setAction(Intent.ACTION_MAIN);
					mintent.addCategory(Intent.CATEGORY_LAUNCHER);
					mintent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					
					commonGlobalVariables.notifyFirst(ScanService.this);
					nManager = null;


				
					
					if(mInformationActivity != null)
					{
						
						try 
						{
							// Code 1 tells the information popup that the scan ended.
							mInformationActivity.send(Message.obtain(null, 1));
						} 
						catch (RemoteException e)
						{
							e.printStackTrace();
						}
					}
					
					// The totals combine the thread's scanned count from the bundle with the
					// counters kept in this service.
					Intent newIntent =new Intent( context, ReportActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("totalScanned", res.getInt("count"));
					bundle.putInt("totalDeleted", deleteCount);
					bundle.putInt("totalSkipped", skippedCount);
					bundle.putInt("totalInfected", virusCount);
					
					bundle.putString("timerCount", timeString);
					
					bundle.putBoolean("isFinished", res.getBoolean("finished"));
					 
					bundle.putInt("scan_type", res.getInt("scanType"));
					newIntent.putExtras(bundle);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(newIntent);
					
					// Releases the lock taken at the start status; stopping waits while an
					// installation scan is pending, and that scan's handler then stops the
					// service.
					newWakeLock.release();
					if(installationScanThread == null)
						stopSelf();
					
					return;
					

				}
			}  

			// Each detection pauses the scan until the action activity replies with isDeleted
			// through MSG_FROM_USER_ACTION_ACTIVITY, which resumes it.
			if (res.containsKey("infected")) {
				playSound();
		
				virusCount++;
							
				pauseThread();
			
				TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				final int state = tMgr.getCallState();
				// While the phone rings, the action screen is held back; otherwise it opens now
				// and the progress notification is pointed at it.
				if(state != TelephonyManager.CALL_STATE_RINGING)
				{
					Intent newIntent =new Intent( context, VirusActionActivity.class);
					
					Bundle bundle = new Bundle();
					bundle.putString("filePath", res.getString("message"));
					bundle.putString("threatName", res.getString("infected"));
					newIntent.putExtras(bundle);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(newIntent);
					
					Intent notificationIntent =  new Intent(context, VirusActionActivity.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					notificationIntent.putExtras(bundle);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
							notificationIntent, 2);

					if(notification!=null)
					
						notification.contentIntent = contentIntent;

					
					
				}else{
					// phone is ringing: show the virus action once the call is answered or ended
						registerReceiver( new BroadcastReceiver() {
						
							
							// Registered once per detection during a ringing call; when the call
							// is answered or ended, it shows the same action screen and
							// unregisters itself, so it fires only once.
							@Override
							public void onReceive(Context context, Intent intent) {
								if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_IDLE)||intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) { 
									Intent newIntent =new Intent( context, VirusActionActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("filePath", res.getString("message"));
									bundle.putString("threatName", res.getString("infected"));
									newIntent.putExtras(bundle);
									newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									
									startActivity(newIntent);
									
									Intent notificationIntent =  new Intent(context, VirusActionActivity.class);
									notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									notificationIntent.putExtras(bundle);
									PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
											notificationIntent, 2);
									
									if(notification!=null)
										notification.contentIntent = contentIntent;
									
									context.unregisterReceiver(this);
									
								}
							}
						},new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
					}
					
				}
			
			
			
			// Progress goes out twice: as a string broadcast on com.scan.receiver and to the
			// application's progress bar. For example, 42 goes out as "42" and as the percentage
			// label followed by " : 42".
			if (res.containsKey("percentage"))
			{
				
				int per = res.getInt("percentage");

				
				Intent i = new Intent("com.scan.receiver").putExtra("some_msg", String.valueOf(per));
				sendBroadcast(i);
				
				((commonGlobalVariables)getApplication()).updateProgressBar(per, getString(R.string.scan_percentage) + " : " + per);
			}
		}

	}


}
