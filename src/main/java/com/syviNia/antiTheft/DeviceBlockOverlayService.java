/*
 * Runs a service that lays a full-screen system window over every app and the lock screen, and
 * keeps it there until the typed text matches the decoded admin passcode or a saved recovery key.
 * The recovery path starts in recoveryPasswordClick: with a connected network it makes a random
 * eight-digit key and runs passwordRecoveryRunnable on a new thread, which posts the email, device
 * ID, MAC address, licence type and that key to a server. The worker thread touches no views; it
 * reports only through recoveryHandler's codes 1, 2 and 3. Success, server errors and offline
 * attempts start localCounter, which keeps the recovery button disabled until a countdown ends,
 * sharing state through the "istimerstart" preference and the static showTimer flag.
 */
package com.syviNia.antiTheft;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syviNia.common.CustomizableClass;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.license.EscanEncoder;
import com.syviNia.license.EscanException;
import com.syviNia.license.EscanServerCommunication;
import com.syviNia.mainTab.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shows a full-screen overlay that blocks the device until the admin passcode
 * or a recovery key is entered.
 */
public class DeviceBlockOverlayService extends Service {

    private final String TAG = DeviceBlockOverlayService.class.getSimpleName();
    private Intent intent;
    private WindowManager windowManager;
    private Point szWindow = new Point();
    /**
     * Set by the recovery runnable from whether a usable email is stored; it decides between
     * sending the request and posting code 2.
     */
    private boolean registrationDone = false;
    SharedPreferences pref;
    SharedPreferences.Editor edit;
    RelativeLayout overlayView;
    TextView tvSupportMessage, tvTimer, tvError;
    static int runAppSize;
    List<ActivityManager.RunningTaskInfo> taskInfo;
    ActivityManager am;
    Button unBlock;
    LinearLayout mLinearLayout;
    Button recoverButton;
    EditText etPassword;
    private static int countPassFailed = 0;
    private static boolean flagSet = false;
    /**
     * Countdown length in milliseconds: 300000 after a successful request, 10000 after a server
     * error or an offline attempt.
     */
    int setTime = 0;
    /**
     * Assigned on the main thread in recoveryPasswordClick before the worker starts; the worker
     * sends it and, on success, saves it encoded so the unblock check can accept it.
     */
    private String recoveryKey;
    /**
     * Static; holds the email sent by the last request, and handler case 1 overwrites it with the
     * masked form it displays.
     */
    public static String registered_mail = "";
    /**
     * Only handler case 1 sets this true, so countdown text appears only after a successful
     * request; onFinish and the localCounter error path set it back to false.
     */
    public static boolean showTimer = false;
    private CountDownTimer countDownTimer;
    /*
     * This runnable handles password recovery
     * functionality
     */
    private final Runnable passwordRecoveryRunnable = new Runnable() {

        @Override
        public void run() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DeviceBlockOverlayService.this);
            String userEmailId = prefs.getString("user_email", "UNKNOWN");
            String licKey = prefs.getString("ktlk", null);

            // A null or empty email, like the missing-key default, becomes "UNKNOWN", so a stored
            // empty string is treated as unregistered and leads to code 2.
            userEmailId = checkIfUnknown(userEmailId);
            if (userEmailId.equals("UNKNOWN")) {
                registrationDone = false;
            } else {
                registrationDone = true;
            }
            if (registrationDone) {
                TelephonyManager telManager = (TelephonyManager) DeviceBlockOverlayService.this.getSystemService(Context.TELEPHONY_SERVICE);
                String IMEIID = telManager.getDeviceId();
                // A null or empty device ID is sent as "UNKNOWN"; real IDs and the placeholder are
                // both upper-cased.
                IMEIID = checkIfUnknown(IMEIID).toUpperCase();
                String macAddress;
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // From Android M onward the MAC comes from commonGlobalVariables; older versions
                // read it from the current Wi-Fi connection info.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    macAddress = commonGlobalVariables.getMacAddrForMashMallow();
                } else {
                    macAddress = wifiInfo.getMacAddress();
                }
                macAddress = checkIfUnknown(macAddress).toUpperCase();
                // The stored "krt" value is decoded and parsed as a long, so text that is not a
                // number throws NumberFormatException on the worker thread; -1 gives type 2, any
                // other number type 1.
                long val = Long.valueOf(EscanEncoder.androidDecode(pref.getString("krt", "0")));
                int typeOflic;
                if (val == -1)
                    typeOflic = 2;
                else
                    typeOflic = 1;

                String parameters = userEmailId + "{" + IMEIID + "{" + macAddress
                        + "{" + String.valueOf(typeOflic) + "{" + recoveryKey + "##" + licKey;

                registered_mail = userEmailId;

                // The logged text stops at the licence type, so neither the recovery key nor the
                // licence key reaches the log.
                WriteLogToFile.write_general_log("parameters - " + userEmailId + "{" + IMEIID + "{" + macAddress
                        + "{" + String.valueOf(typeOflic), getApplicationContext());

                String encodedString = EscanEncoder.androidEncode(parameters);

                EscanServerCommunication esc = new EscanServerCommunication(DeviceBlockOverlayService.this);
                String response = null;
                try {
                    ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
                    list.add(new BasicNameValuePair("para1", encodedString));
                    // The product constant only chooses which of two endpoints is used; both get
                    // the same single "para1" field by POST.
                    if (CustomizableClass.PRODUCT == CustomizableClass.Products.ALPHAMART) {
                        response = esc.communicate("https://db.vendor.example/mwscnew/partner/partnerpasscode.asp",
                                list, EscanServerCommunication.POST);

                    } else {
                        response = esc.communicate("https://db.vendor.example/mwscnew/chkstdkeyforandroidpasscode.asp",
                                list, EscanServerCommunication.POST);
                    }
                } catch (EscanException e) {
                    recoveryHandler.sendEmptyMessage(3);
                    WriteLogToFile.write_general_log("" + e.getMessage(), getApplicationContext());
                }
                // Only the exact answer "1" counts as success. Any other text shows the server error
                // message, which a failed request (null response) has shown in the catch block.
                if (response != null && response.equals("1")) {
                    recoveryHandler.sendEmptyMessage(1);
                    if (recoveryKey != null) {
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(DeviceBlockOverlayService.this).edit();
                        // Saved encoded and trimmed under RECOVERY_PASSWORD, the entry the unblock
                        // listener decodes and compares with the typed text.
                        edit.putString(commonGlobalVariables.RECOVERY_PASSWORD, EscanEncoder.androidEncode(recoveryKey).trim());
                        edit.commit();
                    }

                } else if (response != null) {
                    recoveryHandler.sendEmptyMessage(3);
                }

            } else {

                // No usable email: code 2 shows the register-first message and starts no
                // countdown.
                recoveryHandler.sendEmptyMessage(2);
            }

        }
    };
    /*
     * This handler updates the overlay text according to
     * the result of the recovery request
     */
    final Handler recoveryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:
                    tvSupportMessage.setVisibility(View.VISIBLE);
                    if (registered_mail != null && registered_mail.length() > 0) {
                        registered_mail = registered_mail.replaceAll("(\\w{1,3})(\\w+)(@.*)", "$1****$3");
                        tvSupportMessage.setText("Recovery key will be emailed to " + registered_mail);
                    } else {
                        tvSupportMessage.setText(R.string.recovery_password_sent_to_your_registered_email_id_);
                    }
                    // Five minutes, 300000 ms; showTimer set just before makes each tick print the
                    // time left.
                    setTime = 1000 * 60 * 5;
                    showTimer = true;
                    localCounter(setTime);
                    break;
                case 2:
                    tvSupportMessage.setVisibility(View.VISIBLE);
                    tvSupportMessage.setText(R.string.email_id_not_found_please_register_application_for_password_recovery_);
                    break;
                case 3:
                    tvSupportMessage.setVisibility(View.VISIBLE);
                    tvSupportMessage.setText(R.string.server_response_error_while_sending_email_please_try_again_later_);
                    // Ten seconds; showTimer is not set here, so the countdown text shows only if
                    // it is already true.
                    setTime = 1000 * 10;
                    localCounter(setTime);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * This method inflate the XML layout on the screen to
     * lock the device
     */
    private void handleStart() {
        // The preferences and editor are kept in fields because the unblock listener reads and
        // writes them later.
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        edit = pref.edit();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        overlayView = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.device_block_activity,
                        null);
        tvSupportMessage = (TextView) overlayView.findViewById(R.id.support_message);
        tvSupportMessage.setVisibility(View.VISIBLE);
        tvSupportMessage.setText("In case passcode is forgotten, tap 'Recovery Key' button to get Recovery key on email.");
        tvTimer = (TextView) overlayView.findViewById(R.id.timer_message);
        tvError = (TextView) overlayView.findViewById(R.id.tv_block_device_string);
        unBlock = (Button) overlayView.findViewById(R.id.btnUnblock);
        recoverButton = (Button) overlayView.findViewById(R.id.recovery_password);
        etPassword = (EditText) overlayView.findViewById(R.id.editText1);
        // MATCH_PARENT with TYPE_SYSTEM_ERROR covers the whole screen above apps, and
        // FLAG_SHOW_WHEN_LOCKED keeps it over the keyguard; FLAG_NOT_FOCUSABLE is absent, so the
        // window can take keyboard input for the password field.
        final WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                0,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.RGBA_8888);
        windowManager.addView(overlayView, overlayParams);
        unBlock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Checks run in order: empty text, then the admin passcode from "cn_dsa", then the
                // recovery key; the recovery value is trimmed after decoding, the admin value is
                // not.
                if (etPassword.getText().toString().trim().length() == 0) {
                    tvError.setText(R.string.incorrect_password_to_unblock_device);
                } else if (etPassword.getText().toString().trim().equals(EscanEncoder.androidDecode(pref.getString("cn_dsa", "UNKNOWN")))) {
                    WriteLogToFile.write_general_log("admin password entered service stoped", getApplicationContext());
                    // The overlay is removed before stopSelf, and "custom_screenlock" is then set
                    // to false.
                    windowManager.removeView(overlayView);
                    stopSelf();
                    edit.putBoolean("custom_screenlock", false);
                    edit.commit();

                } else if (etPassword.getText().toString().trim().equals(EscanEncoder.androidDecode(pref.getString(commonGlobalVariables.RECOVERY_PASSWORD, "UNKNOWN")).trim())) {
                    WriteLogToFile.write_general_log("recovery password entered service stoped", getApplicationContext());
                    windowManager.removeView(overlayView);
                    stopSelf();
                    edit.putBoolean("custom_screenlock", false);
                    edit.commit();

                } else if (!etPassword.getText().toString().trim().equals(EscanEncoder.androidDecode(pref.getString("cn_dsa", "UNKNOWN")))) {
                    tvError.setText(R.string.incorrect_password_to_unblock_device);
                }

            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null when the system restarts the service, hence the check.
        // handleStart runs on the first start command only, so there is one overlay to remove.
        this.intent = intent;
        if (intent != null) {
            intent.getExtras();
        }
        if (overlayView == null)
            handleStart();
        // The base Service return value asks the system to restart the service if it is killed,
        // which is how a null intent can arrive.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /*
     * This method request for the recovery key and will listen upon button click
     * event
     */
    public void recoveryPasswordClick(View v) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // A countdown left unfinished could have left "istimerstart" false; resetting it to
            // true lets the localCounter started by this attempt run instead of being skipped.
            Boolean timer_state = defaultPref.getBoolean("istimerstart", true);
            if (!timer_state) {
                SharedPreferences.Editor editor = defaultPref.edit();
                editor.putBoolean("istimerstart", true);
                editor.commit();
            }
            if (activeNetwork != null && activeNetwork.isConnected()) {
                // The key is made before the thread starts, because the runnable reads this field.
                recoveryKey = generateRecoveryKey();

                // Stays disabled until a countdown's onFinish enables it again.
                recoverButton.setEnabled(false);
                tvSupportMessage.setVisibility(View.VISIBLE);
                tvSupportMessage.setText(R.string.sending_request_to_the_server_please_wait_while_processing);
                Thread recoveryThread = new Thread(passwordRecoveryRunnable);
                recoveryThread.start();
            } else {
                WriteLogToFile.write_general_log("No active internet connection found wifi settingenabling.", getApplicationContext());
                recoverButton.setEnabled(false);
                tvSupportMessage.setVisibility(View.VISIBLE);
                tvSupportMessage.setText(R.string.internet_configuration_message);
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                boolean checkWifiStatus = wifiManager.isWifiEnabled();
                if (!checkWifiStatus) {
                    // setWifiEnabled returns whether the request was accepted; that result is only
                    // logged, and the 10-second countdown below re-enables the button either way.
                    checkWifiStatus = wifiManager.setWifiEnabled(true);
                }
                WriteLogToFile.write_general_log("check wifi status." + checkWifiStatus, getApplicationContext());
                setTime = 1000 * 10;
                localCounter(setTime);

            }
        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.write_general_log("" + e.getMessage(), getApplicationContext());
        }
    }

    /*
     * This method handle unknown use case while register
     */
    private String checkIfUnknown(String string) {
        // Maps null or empty to "UNKNOWN", so callers can call toUpperCase on the result without a
        // null check.
        return ((string == null) || (string.length() == 0)) ? "UNKNOWN" : string;
    }

    /*
     *This method will generate recovery key
     */
    private String generateRecoveryKey() {
        // nextDouble lies in [0, 1), so the key runs from 10000000 to 99999998 and always has
        // eight digits; e.g. 0.5 gives 10000000 + 44999999 = 54999999.
        long tempKey = 10000000 + (long) (new SecureRandom().nextDouble() * 89999999);
        return String.valueOf(tempKey);
    }

    /*
     * Counts down before the 'Recovery Key' button is enabled again
     */
    private void localCounter(int timerFor) {
        final SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            Boolean timer_state = defaultPref.getBoolean("istimerstart", true);
            // Starts only while "istimerstart" is true; each tick sets it false, so a second call
            // during a running countdown starts nothing.
            if (timer_state) {
                countDownTimer = new CountDownTimer(timerFor, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        SharedPreferences.Editor edit = defaultPref.edit();
                        edit.putBoolean("istimerstart", false);
                        edit.commit();
                        if (showTimer) {
                            // E.g. 299000 ms left: 299 s, 4 minutes, 59 seconds, shown as "04 :
                            // 59"; 65000 ms gives 5 seconds, so the other branch pads it to "01 :
                            // 05". The literal leading "0" fits counts below ten minutes, and the
                            // longest count here is five.
                            long seconds = millisUntilFinished / 1000;
                            long minutes = seconds / 60;
                            String str;
                            if (seconds % 60 >= 10) {
                                str = "'Recovery Key' button will be activated \nafter  0" + minutes % 60 + " : " + seconds % 60 + "  minutes";
                            } else {
                                str = "'Recovery Key' button will be activated \nafter  0" + minutes % 60 + " : 0" + seconds % 60 + "  minutes";
                            }
                            tvTimer.setVisibility(View.VISIBLE);
                            tvTimer.setText(str);
                        }
                    }

                    @Override
                    public void onFinish() {
                        SharedPreferences.Editor edit = defaultPref.edit();
                        // Restoring the flag lets the next request start a new countdown; the
                        // button is re-enabled and the timer text hidden.
                        edit.putBoolean("istimerstart", true);
                        edit.commit();
                        tvTimer.setVisibility(View.GONE);
                        tvSupportMessage.setVisibility(View.VISIBLE);
                        tvSupportMessage.setText("In case passcode is forgotten, tap 'Recovery Key' button to get Recovery key.");
                        recoverButton.setEnabled(true);
                        showTimer = false;
                    }
                }.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the timer cannot be set up, the flag and showTimer are reset so later attempts
            // can still start a countdown.
            SharedPreferences.Editor edit = defaultPref.edit();
            edit.putBoolean("istimerstart", true);
            edit.commit();
            showTimer = false;
            WriteLogToFile.write_general_log("" + e.getMessage(), getApplicationContext());
        }

    }
}
