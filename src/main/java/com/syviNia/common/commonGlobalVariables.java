/*
 * Acts as the app's Application object and holds static helpers: preference keys, server endpoints
 * and product ids, plus routines for the status notification, switching components on and off,
 * alarms, paths and device identity. onCreate runs first in each process and assigns the static
 * pref and nManager fields. notifyFirst, updateProgressBar, cancelAllNotification,
 * IMEIBaseDeviceSuspend and imeiMacOfDevice all rely on those fields, so none of them may run
 * before onCreate. The no-argument notifyFirst picks a message and icon from stored licence,
 * suspension, clock and update state, then passes them to the seven-argument overload. That
 * overload builds the notification and keeps it in the static notification field, which
 * updateProgressBar reuses. IMEIBaseDeviceSuspend writes the suspension flag that notifyFirst
 * reads, and BlockApplication and AllowApplication switch the same four receivers off and on.
 */
package com.syviNia.common;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.syviNia.antiTheft.AntiTheftBroadcast;
import com.syviNia.antiTheftCloud.GetNextCallFromServerService;
import com.syviNia.antivirus.Schedule_Scan_BroadCast;
import com.syviNia.license.EnDecode;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.KeyData;
import com.syviNia.license.License;
import com.syviNia.mainTab.R;
import com.syviNia.parental.ParentalBroadcastReceiver;
import com.syviNia.parental.ParentalService;
import com.syviNia.smsncallFilter.FilterLog;
import com.syviNia.smsncallFilter.callnsmsBroadcastReceiver;

import java.io.File;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * As the Application subclass, one instance exists per process, and its onCreate runs before any
 * activity, service or receiver of the app is created.
 */
public class commonGlobalVariables extends Application {

    public static final int DATAWIND = 1;
    public static final int NORMAL = 0;
    private static final String TAG = "CommonGlobalVariables";
    public static String RECOVERY_PASSWORD = "krecky";
    public static final String ERROR_CODE = "Error Code :";
    public static final String SMS_SERVER = "+15555550100";
    public static final String URL_LOCATE = "http://db.vendor.example/mwscnew/antitheftmobile_locateemail.asp";
    public static final String URL_SIM_CHANGE = "http://db.vendor.example/mwscnew/antitheftmobile_simchange.asp";
    public static final String ANTI_THEFT_URL = "http://db.vendor.example/mwscnew/chkatservices1.asp";
    public static final String RECOVERY_URL = "http://db.vendor.example/mwscnew/chkstdkeyforandroidpasscode.asp";
    public static final String RECOVERY_URL_ALPHAMART = "http://db.vendor.example/mwscnew/partner/partnerpasscode.asp";
    public static final String ACTION_REGISTRATION_NOTIFICATION = "registrationNotification";
    public static final String ACTION_REGISTRATION_POPUP = "registrationPopUp";
    public static final String CUSTOM_SCREENLOCK = "custom_screenlock";
    public static final String PACKAGE_NAME = "packageName";
    public static final String DATABASE_PATH = "databasePath";

    // Maximum value of the notification progress bar
    private static final int MAX_PROGRESS = 100;
    /**
     * Notification id for the blocked calls and messages summary; it differs from
     * ESCAN_NOTIFICATION, so both notifications can be shown at once.
     */
    private static final int ESCAN_BLOCK_NOTIFICATION = 3;
    /**
     * Id shared by the ongoing status from notifyFirst and the progress view from
     * updateProgressBar, so posting either one replaces the other.
     */
    private static final int ESCAN_NOTIFICATION = 1;
    /**
     * Assigned in onCreate; the static methods that post or cancel through it need onCreate to
     * have run first.
     */
    private static NotificationManager nManager;
    /**
     * Set to the cache directory path in onCreate.
     */
    private String tempPath;
    /**
     * Last notification built by the seven-argument notifyFirst. updateProgressBar swaps its
     * content view and reposts it, so it stays null until notifyFirst has run with notifications
     * enabled.
     */
    private static Notification notification;
    /**
     * Default shared preferences, assigned in onCreate and read by static helpers, including
     * Context-taking ones such as notifyFirst and imeiMacOfDevice that do not fetch preferences
     * from their own argument.
     */
    private static SharedPreferences pref;

    // device management attributes
    public static final String LOCATE_START = "locate_start";
    public static final String LOCATE_SYNC_ID = "locate_sync_id";
    public static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
    public static final String UNINSTALL_ADMIN = "uninstall_admin";
    public static final String CHECK_PAUSE_CALLED = "check_pause_called";
    public static final String LAST_SMS_SENT_TIME = "lastSMSSent";

    // Common preferences
    public static final String USER_NAME = "user_name";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_MOBILE_NUMBER = "user_mobile_number";
    public static final String USER_COUNTRY = "user_country";
    public static final String KEY_BLOCK_SETTINGS = "block_settings";
    public static final String PRODUCT_ID_UNIVERSAL = "5CE";
    public static final String PRODUCT_ID_TABLET = "5IB";
    public static final String PRODUCT_ID_BOTH = "5IA";
    /**
     * The product id in effect, chosen from the three ids above.
     */
    public static final String CURRENT_PRODUCT_PID = PRODUCT_ID_TABLET;
    public static final String KEY_MAIN_LICENSE_KEY = "ktlk";
    public static final String KEY_FULL_LICENSE_KEY = "kflk";
    public static final String KEY_COMMTOUCH_LICENSE = "comtouch_license";

    public static final String IS_SCREAM_ENABLED = "is_scream_enabled";
    public static final String REGISTRATION_ID = "registration_id";
    public static final String REGISTERED_ON_SERVER = "registered_on_server";
    /**
     * Interval in minutes between server requests; setAlarm falls back to 1440 (one day) when the
     * key is absent or zero.
     */
    public static final String NEXT_REQUEST_TO_SERVER = "next_request_to_server";
    /**
     * Sentinel returned by checkIfUnknown and the MAC lookup. notifyFirst also treats it in
     * decoded expiry and install values as the unregistered state.
     */
    public static final String UNKNOWN = "UNKNOWN";
    public static final String KEY_HAD_EXPIRED = "khe";
    /**
     * Holds an encoded install time that notifyFirst decodes and parses as epoch milliseconds to
     * detect a clock set back.
     */
    public static final String KEY_INITIALIZATION_TIME = "itfs";
    /**
     * Holds the encoded expiry time that notifyFirst decodes and compares with the current time in
     * milliseconds.
     */
    public static final String KEY_EXPIRY_DATE = "csfs";
    public static final String KEY_REMAINING_TIME = "krt";
    /**
     * Set to true by IMEIBaseDeviceSuspend when both IMEI and MAC differ from the stored ones;
     * notifyFirst then shows the support message.
     */
    public static final String KEY_SUSPENDED = "kisl";
    public static final int EVALUATION_PERIOD_FOR_AKASH = 30;

    public static final int EVALUATION_PERIOD = 30;

    public static String KEY_CALLED_BY_ADDITIONAL = "key_called_by_additional";

    // Separater
    public static String DATA_SEPARATER = "{";
    public static final String KEY_DEBUG_STATUS = "key_debug_status";

    /**
     * Fully qualified names of the app's own activities, plus one package prefix for the antivirus
     * screens.
     */
    public static final String[] ARRAY_OF_PACKAGE_NAMES = {"com.syviNia.login.Login",
            "com.syviNia.smsncallFilter.BlockPopUp", "com.syviNia.antivirus", "com.syviNia.smsncallFilter.FilterLog",
            "com.syviNia.parental.BlockApplicationActivity", "com.syviNia.parental.ParentalLoginActivity",
            "com.syviNia.personalSecurity.ConfirmSendSMS", "com.syviNia.antiTheftCloud.ScreamActivity",
            "com.syviNia.additional.DateTimeIncorrect"};


    @Override
    public void onCreate() {
        WriteLogToFile.write_general_log("commonGlobalVariables - Create", commonGlobalVariables.this);
        super.onCreate();
        WriteLogToFile.write_general_log(commonGlobalVariables.this);

        WriteLogToFile.write_general_log(commonGlobalVariables.this);

        // Block the CallnSMS BroadCast Receiver
        PackageManager packageManager = this.getPackageManager();
        // Keeps callnsmsBroadcastReceiver disabled at every process start; only AllowApplication
        // enables it again. DONT_KILL_APP stops the system from ending this process because of the
        // change.
        ComponentName callnsmscomponent = new ComponentName(this, callnsmsBroadcastReceiver.class);
        packageManager.setComponentEnabledSetting(callnsmscomponent,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        WriteLogToFile.write_general_log(commonGlobalVariables.this);
        checkReadLogPermissionForRooted();
        WriteLogToFile.write_general_log(commonGlobalVariables.this);

        WriteLogToFile.write_general_log(commonGlobalVariables.this);
        tempPath = commonGlobalVariables.this.getCacheDir().getPath();

        // Both fields must be set before the notifyFirst call at the end of onCreate, since it
        // reads pref and posts through nManager.
        nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        WriteLogToFile.write_general_log(commonGlobalVariables.this);

        // Check for parental lock
        boolean status = pref.getBoolean("parentalLockState", false);
        int mode = pref.getInt("parental_mode", 0);
        WriteLogToFile.write_general_log(commonGlobalVariables.this);

        if (status) {
            WriteLogToFile.write_general_log(commonGlobalVariables.this);
            Intent newIntent = new Intent(this, ParentalService.class);
            newIntent.putExtra("isRunning", true);
            newIntent.putExtra("parental_mode", mode);
            startService(newIntent);
        }

        WriteLogToFile.write_general_log(commonGlobalVariables.this);
        // Posts the initial status notification only after the static fields above are ready.
        notifyFirst(commonGlobalVariables.this);
    }

    private void checkReadLogPermissionForRooted() {
    }

    public void restartApplication() {
        // Schedules the License activity one second ahead on the wall clock, then ends the process
        // with exit status 2. The alarm must be set before System.exit, because nothing after that
        // call runs.
        PendingIntent restartIntent = PendingIntent.getActivity(getBaseContext(), 0,
                new Intent(this, License.class), Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
        System.exit(2);
    }

    /**
     * Call this method to update the progress bar with the new values. Also pass
     * the message that needs to be displayed in message box.
     */
    public void updateProgressBar(final int percent, final String msg) {
        // Does nothing when notifications are turned off, the same check notifyFirst makes.
        if (pref.getBoolean("showNotification", true)) {
            RemoteViews contentView;
            // Builds a fresh view with the progress bar visible, whereas notifyFirst hides it.
            // percent is measured against MAX_PROGRESS, so 40 fills 40 percent of the bar.
            if (changeNotificationBg()) {
                contentView = new RemoteViews(commonGlobalVariables.this.getPackageName(),
                        R.layout.ics_custom_notification);
            } else {
                contentView = new RemoteViews(commonGlobalVariables.this.getPackageName(),
                        R.layout.custom_notification_layout);
            }
            contentView.setProgressBar(R.id.progressBar, MAX_PROGRESS, percent, false);
            // msg is set here as plain text, while notifyFirst parses its message as HTML.
            contentView.setTextViewText(R.id.tvMessage, msg);
            contentView.setViewVisibility(R.id.llProgressBar, View.VISIBLE);
            // Reuses the notification stored by notifyFirst, so the icon, flags and tap intent
            // stay the same and only the view changes; notifyFirst must have posted it first.
            notification.contentView = contentView;
            nManager.notify(ESCAN_NOTIFICATION, notification);
        }
    }


    /**
     * Turns off the app's four broadcast receivers, stops parental enforcement and clears its
     * saved state, so the next onCreate does not restart ParentalService.
     */
    public static void BlockApplication(Context ctx) {
        WriteLogToFile.write_general_log("commonGlobalVariables - BlockApp", ctx);

        // Disable the Components
        ComponentName parentalcompo = new ComponentName(ctx, ParentalBroadcastReceiver.class);
        ComponentName callnsmscompo = new ComponentName(ctx,
                callnsmsBroadcastReceiver.class);
        ComponentName schedulecompo = new ComponentName(ctx, Schedule_Scan_BroadCast.class);
        ComponentName AntiTheftCompo = new ComponentName(ctx, AntiTheftBroadcast.class);

        PackageManager pm = ctx.getPackageManager();
        pm.setComponentEnabledSetting(parentalcompo, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
        pm.setComponentEnabledSetting(callnsmscompo, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
        pm.setComponentEnabledSetting(schedulecompo, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
        pm.setComponentEnabledSetting(AntiTheftCompo, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);

        // stop the parental service
        Intent ServiceIntent = new Intent(ctx, ParentalService.class);
        // Stopping is signalled through the isRunning extra of a start request, the same extra
        // onCreate sets to true.
        ServiceIntent.putExtra("isRunning", false);
        ServiceIntent.putExtra("parental_mode", 0);
        ctx.startService(ServiceIntent);

        // update Shared Preference - Parental status
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        // commit writes synchronously, so the cleared lock state is saved before the method
        // returns.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("parentalLockState", false);
        editor.putInt("parental_mode", 0);
        editor.commit();
    }

    /**
     * Enables the same four receivers BlockApplication disables. It neither restarts
     * ParentalService nor restores the parental preferences, so the parental lock stays off until
     * it is set again.
     */
    public static void AllowApplication(Context ctx) {
        WriteLogToFile.write_general_log("commonGlobalVariables - AllowApp", ctx);

        // enable the Components
        ComponentName parentalcompo = new ComponentName(ctx, ParentalBroadcastReceiver.class);
        ComponentName callnsmscompo = new ComponentName(ctx, callnsmsBroadcastReceiver.class);
        ComponentName schedulecompo = new ComponentName(ctx, Schedule_Scan_BroadCast.class);
        ComponentName AntiTheftCompo = new ComponentName(ctx, AntiTheftBroadcast.class);

        PackageManager pm = ctx.getPackageManager();
        pm.setComponentEnabledSetting(parentalcompo, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 1);
        pm.setComponentEnabledSetting(schedulecompo, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 1);
        pm.setComponentEnabledSetting(AntiTheftCompo, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 1);
        pm.setComponentEnabledSetting(callnsmscompo, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 1);

    }

    public void cancelAllNotification() {
        WriteLogToFile.write_general_log("commonGlobalVariables - Cancel All Not", commonGlobalVariables.this);
        // Removes every notification this app posted, both the status under id 1 and the block
        // summary under id 3.
        nManager.cancelAll();
    }

    public static String getDirectoryPath(Context ctx) {
        // Initialize the mFolder path
        String mfolder;
        // From KitKat on, returns the parent of the app-specific external files directory and
        // creates it if absent. Older releases return the root of external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mfolder = ctx.getExternalFilesDir(null).getParent();
            File sd = new File(mfolder);
            if (!sd.exists()) {
                sd.mkdirs();
            }
        } else {
            mfolder = Environment.getExternalStorageDirectory().getPath();
        }
        return mfolder;
    }

    public static boolean changeNotificationBg() {
        /* version code for ICS is 14 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses a fixed-position month-day-year string: characters 0-1 are the month, 3-4 the day and
     * 6 onward the year, with one separator between each. The calendar starts from now, so the
     * current time of day is kept. A month of 12 becomes Calendar.MONTH 11. Non-numeric text
     * throws NumberFormatException.
     */
    public static long convertDateInMillis(String strDate) {
        Calendar calendar = Calendar.getInstance();
        int month = Integer.valueOf((strDate.substring(0, 2)).trim());
        int date = Integer.valueOf(strDate.substring(3, 5).trim());
        int year = Integer.valueOf(strDate.substring(6).trim());
        calendar.set(Calendar.DATE, date);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.YEAR, year);
        return calendar.getTimeInMillis();
    }

    public static String getNewDatabasePath(Context context) {
        String path;
        // The current and previous virus databases both live in the internal files directory, as
        // avdb and avdb_old.
        path = context.getFilesDir().getAbsolutePath() + "/avdb";
        return path;
    }

    public static String getOldDatabasePath(Context context) {
        String path;
        path = context.getFilesDir().getAbsolutePath() + "/avdb_old";
        return path;
    }

    /**
     * Picks the message and both icons by a fixed precedence: unregistered, suspended, expired,
     * clock set back, then database age and real-time scan; the first case that matches wins. The
     * tap intent opens License as a launcher start.
     */
    public static Notification notifyFirst(Context context) {
        String notification_msg = null, msg;
        int scan_percentage = 0, contentViewLogo = 0, notificationLogo = 0;
        Intent intent = new Intent(context, License.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // After decoding, each stored value is either UNKNOWN or an epoch-millisecond number that
        // Long.valueOf parses below.
        String strExpiryDate = EscanEncoder.androidDecode((pref.getString(commonGlobalVariables.KEY_EXPIRY_DATE, null))).trim();

        boolean isSuspended = pref.getBoolean(commonGlobalVariables.KEY_SUSPENDED, false);
        String strInitTime = EscanEncoder.androidDecode((pref.getString(commonGlobalVariables.KEY_INITIALIZATION_TIME, null))).trim();

        // if this is the first time the application is running system time should be checked
        if ((strExpiryDate.equalsIgnoreCase(commonGlobalVariables.UNKNOWN)) || (strInitTime.equalsIgnoreCase(commonGlobalVariables.UNKNOWN))) {
            msg = "<font color=\"red\">" + context.getString(R.string.please_register_t) + "</font>";
            notificationLogo = R.drawable.logo_alert;
            contentViewLogo = R.drawable.logo_alert;
        } else if (isSuspended) {
            msg = "<font color=\"red\">" + context.getString(R.string.customer_support_email) + "</font>";
            notificationLogo = R.drawable.logo_alert;
            contentViewLogo = R.drawable.logo_alert;
        } else {
            Long intexpiry = Long.valueOf(strExpiryDate);
            Long initime = Long.valueOf(strInitTime);

            // if current time is greater than expiry time
            if (intexpiry < System.currentTimeMillis()) {
                String strMsg = null;
                String licKey = pref.getString(commonGlobalVariables.KEY_MAIN_LICENSE_KEY, null);

                if (licKey != null) {
                    EnDecode objDecode = new EnDecode();
                    int result = objDecode.tDecode(licKey.trim().toCharArray());
                    if (result == 0) {
                        KeyData data = objDecode.getResult();
                        if (data.getTypeOfLic() == 1) {
                            strMsg = context.getResources().getString(R.string.trial_period_expired);
                        } else if (data.getTypeOfLic() == 2) {
                            strMsg = context.getResources().getString(R.string.license_has_expired);
                        }
                    } else {
                        strMsg = context.getResources().getString(R.string.please_register_t);
                    }
                } else {
                    strMsg = context.getResources().getString(R.string.please_register_t);
                }

                msg = "<font color=\"red\">" + strMsg + "</font>";

                notificationLogo = R.drawable.logo_alert;
                contentViewLogo = R.drawable.logo_alert;

            }
            // if current system time on the device is less than the installation time
            else if (initime > System.currentTimeMillis()) {
                msg = "<font color=\"red\">" + context.getString(R.string.protection_is_disabled_due_device_date_changed) + "</font>";
                notificationLogo = R.drawable.logo_alert;
                contentViewLogo = R.drawable.logo_alert;
            } else {
                long updateTime = pref.getLong("update_date", 0);
                // The database counts as current when its last update is non-zero and within seven
                // days. 7*24*60*60*1000 is 604,800,000 ms, which still fits an int; with now at
                // 1,000,000,000 ms, any update from 395,200,000 on qualifies.
                if (((updateTime >= new Date().getTime() - (7 * 24 * 60 * 60 * 1000)) && (updateTime != 0))) {
                    // With a current database, the icon and text show only whether real-time
                    // scanning is on.
                    boolean isRealTimeEnabled = pref.getBoolean("real_time_scan", false);

                    if (isRealTimeEnabled) {

                        notificationLogo = R.drawable.logo_default;
                        contentViewLogo = R.drawable.logo_default;
                        msg = context.getResources().getString(R.string.protection)
                                + " : " + context.getResources().getString(R.string.enabled);

                    } else {
                        notificationLogo = R.drawable.logo_disabled;
                        contentViewLogo = R.drawable.logo_disabled;
                        msg = context.getString(R.string.protection) + " : " + "<font color=\"red\">"
                                + context.getResources().getString(R.string.disabled) + "</font>";
                    }

                } else {
                    msg = "<font color=\"red\">" + context.getString(R.string.database_out_of_date) + "</font>";
                    notificationLogo = R.drawable.logo_alert;
                    contentViewLogo = R.drawable.logo_alert;
                    // For one CustomizableClass product value, the out-of-date alert is replaced
                    // by a plain protected message with the default icon.
                    if (CustomizableClass.PRODUCT == CustomizableClass.Products.KARBONN) {
                        msg = "Protected by SecureShield";
                        notificationLogo = R.drawable.logo_default;
                        contentViewLogo = R.drawable.logo_default;
                    }
                }
            }
        }

        // Passes no ticker text and zero progress; the message may contain font tags, which the
        // full overload parses as HTML.
        return notifyFirst(context, notification_msg, msg, scan_percentage, intent, notificationLogo,
                contentViewLogo);
    }

    public static Notification notifyFirst(Context context, String notification_msg, String msg,
                                           int scan_percentage, Intent intent) {
        // Uses the default logo for both the status bar icon and the view image.
        return notifyFirst(context, notification_msg, msg, scan_percentage, intent, R.drawable.logo_default,
                R.drawable.logo_default);
    }

    public static Notification notifyFirst(Context context, String notification_msg, String msg,
                                           int scan_percentage, Intent intent, int notificationLogo, int contentViewLogo) {
        // Returns null without posting when notifications are switched off, so callers must accept
        // a null result.
        if (!pref.getBoolean("showNotification", true))
            return null;

        // Replaces the shared static notification that updateProgressBar later reuses.
        notification = new Notification(notificationLogo, notification_msg,
                System.currentTimeMillis());

        // The ongoing flag stops the user from swiping the status notification away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        RemoteViews contentView;

        if (changeNotificationBg()) {
            contentView = new RemoteViews(context.getPackageName(),
                    R.layout.ics_custom_notification);
        } else {
            contentView = new RemoteViews(context.getPackageName(),
                    R.layout.custom_notification_layout);
        }

        contentView.setImageViewResource(R.id.ivContentLogo, contentViewLogo);
        contentView.setProgressBar(R.id.progressBar, MAX_PROGRESS, scan_percentage, false);
        contentView.setTextViewText(R.id.tvMessage, Html.fromHtml(msg));
        // The progress bar is hidden here; updateProgressBar shows it again while a scan reports
        // progress.
        contentView.setViewVisibility(R.id.llProgressBar, View.GONE);
        notification.contentView = contentView;

        int flag = Notification.FLAG_ONGOING_EVENT;

        // A null intent falls back to the same launcher intent for License that the no-argument
        // overload builds.
        if (null == intent) {
            intent = new Intent(context, License.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, flag);

        notification.contentIntent = contentIntent;
        // Posting under ESCAN_NOTIFICATION replaces any progress view shown by updateProgressBar.
        nManager.notify(ESCAN_NOTIFICATION, notification);
        return notification;
    }

    /**
     * notification will be shown after sms is blocked or call is blocked
     */
    public static void callNSMSNotification(Context ctx, String notification_msg_warning) {
        // Shows running totals rather than the single event: counts are read from the filter log
        // tables when posting, so each new block refreshes both numbers.
        WriteLogToFile.write_general_log("commonGlobalVariables - callNSMSNotification", ctx);

        Notification notification = new Notification(R.drawable.logo_notification,
                notification_msg_warning, System.currentTimeMillis());
        // Auto cancel lets a tap dismiss this notification, unlike the ongoing status one.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        RemoteViews contentView;

        // ics support
        if (changeNotificationBg()) {
            contentView = new RemoteViews(ctx.getPackageName(),
                    R.layout.ics_block_notification);

        } else {
            contentView = new RemoteViews(ctx.getPackageName(),
                    R.layout.block_notification_layout);

        }

        contentView.setImageViewResource(R.id.ivContentLogo,
                R.drawable.logo_notification);

        // count the blocked calls and messages
        Database database = new Database(ctx);
        database.open();
        Cursor callCursor = database.getFilterCallLogCursor();
        int callCount = callCursor.getCount();
        callCursor.close();

        Cursor smsCursor = database.getFilterSMSlogCursor();
        int smsCount = smsCursor.getCount();
        smsCursor.close();

        contentView.setTextViewText(R.id.tvCallBlocked, ctx.getString(R.string.blocked_calls) + " : " + callCount);
        contentView.setTextViewText(R.id.tvMessageBlocked, ctx.getString(R.string.blocked_messages) + " : " + smsCount);
        notification.contentView = contentView;

        // intent to be invoked
        Intent intent = new Intent(ctx, FilterLog.class);
        // NEW_TASK is required to start an activity from a context that is not an activity, such
        // as a receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
                16);

        notification.contentIntent = pendingIntent;
        NotificationManager mNotificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 3 keeps this apart from the status under id 1, and each later block replaces this
        // notification.
        mNotificationManager.notify(ESCAN_BLOCK_NOTIFICATION, notification);

        database.close();
    }

    /**
     * returns UNKNOWN if the string is null or empty, otherwise the string itself
     */
    public static String checkIfUnknown(String string) {
        if (null == string || string.length() == 0) {
            return commonGlobalVariables.UNKNOWN;
        }
        return string;
    }

    public static void setAlarm(Context context) {
        // Reads the saved interval in minutes, defaulting to 1440, and schedules with it.
        int nextRequestTime = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                commonGlobalVariables.NEXT_REQUEST_TO_SERVER, 1440);
        setAlarm(context, nextRequestTime);
    }

    public static void setAlarm(Context context, int nextRequestTime) {
        // A zero interval becomes 1440 minutes, so the alarm never repeats with a zero period.
        if (nextRequestTime == 0)
            nextRequestTime = 1440;

        Calendar cal = Calendar.getInstance();
        // The first run is one interval from now; for 1440 that is 24 hours ahead.
        cal.add(Calendar.MINUTE, nextRequestTime);
        Intent intent = new Intent(context, GetNextCallFromServerService.class);
        // The fixed request code 12345, FLAG_CANCEL_CURRENT and the cancel call below leave only
        // one repeating schedule for GetNextCallFromServerService, so calling again reschedules
        // rather than adding a second alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, 12345, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        // The interval is computed as an int in milliseconds: 1440 minutes gives 86,400,000.
        // Values up to 35791 minutes stay within int range.
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                60 * 1000 * nextRequestTime, pendingIntent);
    }

    public static String getMacAddrForMashMallow() {
        // Reads the hardware address of the interface named wlan0; getMacIdForAll uses this from
        // API 23 on instead of WifiInfo. Returns UNKNOWN when no wlan0 exists, its address is
        // null, or any exception occurs.
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return UNKNOWN;
                    }
                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon, and the trailing
                        // colon is then removed, so bytes 0x0A and 0xFF give "0A:FF".
                        res1.append(String.format("%02X:", b));
                    }
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
            Log.v(TAG, "Exception MAC-Id ->" + ex.getMessage());
        }
        return UNKNOWN;
    }

    public static String externalPath() {
        // Runs mount and returns the last path segment of a mount point on a read-write vold
        // volume of a listed filesystem type, skipping asec lines. Returns an empty string when
        // nothing matches or the command fails.
        String val = "" ;
        try {
            String p = "";
            String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";
            String s = "";
            try {
                Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
                // waitFor blocks until mount exits; only then is its output read in 1024-byte
                // chunks into s.
                process.waitFor();
                InputStream is = process.getInputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    s = s + new String(buffer, 0, n);
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String[] lines = s.split("\n");
            for (String line : lines) {
                if (!line.toLowerCase(Locale.US).contains("asec")) {
                    // A matching line looks like "/dev/block/vold/179:33 /storage/sdcard1 vfat rw
                    // ..."; the device token contains vold and is skipped, leaving
                    // "/storage/sdcard1".
                    if (line.matches(reg)) {
                        String[] parts = line.split(" ");
                        for (String part : parts) {
                            // Matching tokens are appended to p with no separator, so when several
                            // lines match they join into one string and only the final segment of
                            // the last one survives the split.
                            if (part.startsWith("/"))
                                if (!part.toLowerCase(Locale.US).contains("vold"))
                                    p = p + part;
                        }
                    }
                }
            }
            final String[] paths = new String[p.split("/").length];

            String[] split = p.split("/");
            for (int i = 0; i < split.length; i++) {
                val = split[split.length - 1];
            }
            // For example, p "/storage/sdcard1" splits into "", "storage" and "sdcard1", giving
            // sdcard1; an empty p splits into one empty string, giving "".
            val = split[split.length - 1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    // Check weather is deviceSuspend based on iMEI and MacId or not
    public static void IMEIBaseDeviceSuspend(Context ctx) {

        // The first call only records the baseline identity. Later calls mark the device suspended
        // only when both IMEI and MAC differ, so a change in just one of them is tolerated. Any
        // exception is swallowed and leaves the flag unchanged.
        try {

            // Reads the static pref, so onCreate must already have run.
            if (!pref.getBoolean("is_imei_mac_id_save", false))
                commonGlobalVariables.imeiMacOfDevice(ctx);
            else {
                SharedPreferences prefLocal = PreferenceManager.getDefaultSharedPreferences(ctx);
                String RegistrationIMEI = prefLocal.getString("primary_imei", commonGlobalVariables.UNKNOWN);
                String RegistrationMacId = prefLocal.getString("primary_mac_id", commonGlobalVariables.UNKNOWN);
                String currentMac = getMacIdForAll(ctx);
                String currentIMEI = getIMEIForAll(ctx);
                WriteLogToFile.write_general_default_log(
                        "Registration IMEI:" + RegistrationIMEI + " /Registration Mac: " + RegistrationMacId
                                + " /Current IMEI" + currentIMEI + " /Current Mac: " + currentMac,
                        ctx, 1);
                // For example, a stored IMEI that still matches with a new MAC gives false for the
                // first test, so the flag is not set.
                if (!RegistrationIMEI.equalsIgnoreCase(currentIMEI)
                        && !RegistrationMacId
                        .equalsIgnoreCase(currentMac)) {
                    prefLocal.edit().putBoolean(commonGlobalVariables.KEY_SUSPENDED, true).commit();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Capture the IMEI and Mac Add when Application Install
    public static void imeiMacOfDevice(Context ctx) {
        // Stores IMEI and MAC as the baseline and writes is_imei_mac_id_save last. If either
        // lookup throws first, the flag stays unset and the next IMEIBaseDeviceSuspend call tries
        // to record again. Each value is looked up twice, once for the log and once for storing.
        try {
            WriteLogToFile.write_general_default_log("imei on installation: " + commonGlobalVariables.getIMEIForAll(ctx) + " /mac Id on installation: " + commonGlobalVariables.getMacIdForAll(ctx),
                    ctx, 1);

            pref.edit().putString("primary_imei", commonGlobalVariables.getIMEIForAll(ctx)).commit();
            pref.edit().putString("primary_mac_id", commonGlobalVariables.getMacIdForAll(ctx)).commit();
            pref.edit().putBoolean("is_imei_mac_id_save", true).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Return mac-id for All android device
    public static String getMacIdForAll(Context ctx) {
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress ;
        // Uses the wlan0 lookup from API 23 on and WifiInfo before that. The result is upper-cased
        // to match the stored baseline, which was produced by this same method.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
            macAddress = getMacAddrForMashMallow().toUpperCase();
        }else {
            macAddress = wifiInfo.getMacAddress().toUpperCase();
        }
        return macAddress;
    }

    // Return iMEI-id for All android device
    public static String getIMEIForAll(Context ctx) {
        TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // The stored primary_imei also comes from this method, so upper-casing keeps both sides of
        // the comparison in one form.
        String IMEIID = telManager.getDeviceId();
        return IMEIID.toUpperCase();
    }

}
