package com.bd.android.connect.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bd.android.connect.BDUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import org.joda.time.DateTimeUtils;

/*
 * Class is responsible for registering to ( Google ) servers for getting push notifications
 */
class PushResolver {
    public static final String TAG = "PushResolver";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Extra naming the sender id carried by a retry broadcast; registerDelayed writes it.
     */
    static final String INTENT_EXTRAS_SENDER = "INTENT_EXTRAS_SENDER";

    /*
     * Fixed delay before retrying a failed registration.
     */
    private static final long FIVE_MINUTES = 5 * 60 * 1000L;

    private PushSettings mSettings;
    static final String EXTRA_SENDER_ID = "sender_id";

    static final String EXTRA_APP_ID = "app_id";
    static final String EXTRA_CONNECT_DESTINATION = "connect_destination";
    static final String EXTRA_PUSH_TOPIC = "push_topic";

    static final String EXTRA_GOOGLE_TOKEN = "google_token";

    private Context mContext = null;
    private ExecutorService mExecutor = null;

    /**
     * Registration work runs on one background thread, so queued RegisterTasks run one at a time
     * in submission order.
     */
    PushResolver(Context context) {
        this.mContext = context;
        this.mSettings = PushSettings.getInstance(context);
        this.mExecutor = Executors.newSingleThreadExecutor();
    }

    /*
     * Registers a sender with FCM, reusing the stored token when it is up to date.
     * On failure a delayed retry is scheduled.
     */
    private class RegisterTask implements Runnable {

        private IPushRegisterListener mCallback = null;
        private String mSenderId = null;

        RegisterTask(String senderId, IPushRegisterListener callback) {
            this.mSenderId = senderId;
            this.mCallback = callback;
        }

        /*
         * Method to check if a retry alarm was already created.
         * This method is used to stop flooding with retry alarms
         */
        boolean isAlarmUp(String senderId) {
            // Reads the flag that registerDelayed sets. While it is true, run neither reuses nor
            // fetches a token for this sender.
            return mSettings.getPrefFcmRetryRegisterStatus(senderId);
        }

        /*
         * check if local data is up to date with app version.
         * if your info is up to date, meaning we don't need to ask for a token again
         */
        private boolean hasLocalUpToDate(String senderId, String runningVersion) {
            String token = mSettings.getPrefFcmToken(senderId);
            if (token == null) {
                return false;
            }

            // A missing version reads back as an empty string rather than null, which never equals
            // a version code, so a new token is fetched.
            String version = mSettings.getPrefFcmAppVersion(senderId);
            if (version == null) {
                return false;
            }

            // The stored version is the decimal version code, so any app update forces a new token
            // request.
            return version.equals(runningVersion);
        }

        @Override
        public void run() {
            String fcmToken = null;
            if (mSenderId != null && mSenderId.length() != 0 && !isAlarmUp(mSenderId)) {
                String version = String.valueOf(BDUtils.getRunningAppVersionCode(mContext));
                if (hasLocalUpToDate(mSenderId, version)) {
                    fcmToken = mSettings.getPrefFcmToken(mSenderId);
                } else {
                    // Created lazily and only on the executor thread, so no lock is needed.
                    if (mFCMInstanceID == null)
                        mFCMInstanceID = FirebaseInstanceId.getInstance();

                    // The result arrives asynchronously in a Play Services callback, after run has
                    // already returned.
                    mFCMInstanceID.getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                BDUtils.logDebugError(TAG, "getInstanceId failed: " + task.getException().getMessage());
                                // Each failure path schedules one retry in five minutes.
                                // registerDelayed also sets the flag that blocks further runs for
                                // this sender while it stays set.
                                registerDelayed(mContext, FIVE_MINUTES, mSenderId);
                                return;
                            }

                            if (task.getResult() == null) {
                                BDUtils.logDebugError(TAG, "FCM register -- FAIL token is null");
                                registerDelayed(mContext, FIVE_MINUTES, mSenderId);
                            } else {
                                String fcmToken = task.getResult().getToken();
                                BDUtils.logDebugError(TAG, "FCM register -- token received");
                                // Writes a fresh entry, which also drops any stored alarm_register
                                // flag for this sender.
                                mSettings.setPrefFcmData(mSenderId, fcmToken, version);

                                if (mCallback != null) {
                                    mCallback.onPushGoogleRegister(mSenderId, fcmToken);
                                }
                            }
                        }
                    });
                    return;
                }
            }

            if (mCallback != null)
                mCallback.onPushGoogleRegister(mSenderId, fcmToken);
        }
    }

    /*
     * Registers the sender for push notifications, or reports a null token
     * when Google Play Services are not available.
     */
    void register(final String senderId, final IPushRegisterListener callback, final Activity activity) {
        // A null or empty sender is a caller error, and nothing is queued or reported.
        if (TextUtils.isEmpty(senderId))
            throw new RuntimeException("senderID is null or empty");

        // Runs on the caller's thread because it may show a dialog on the activity.
        if (checkPlayServices(activity)) {
            mExecutor.execute(new RegisterTask(senderId, callback));
        } else {
            if (callback != null)
                callback.onPushGoogleRegister(senderId, null);
        }
    }

    /**
     * Gives a stable, non-negative int per text, used as the PendingIntent request code. A null
     * text throws.
     */
    static int getCRC32Value(String text) {
        CRC32 crc = new CRC32();

        crc.reset();
        crc.update(text.getBytes());

        // CRC32 yields 0 to 4294967295, and the remainder keeps it a non-negative int. For
        // example, 4294967295 % 2147483647 = 1.
        return (int) (crc.getValue() % Integer.MAX_VALUE);
    }

    void clearData() {
        /*
         * delete all data we have stored
         */
        mSettings.clear();
    }

    private FirebaseInstanceId mFCMInstanceID = null;

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't and the error is resolvable, display the Play Services error
     * dialog.
     */
    @SuppressWarnings("UnusedReturnValue")
    boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        if (apiAvailability == null) {
            return false;
        }

        int resultCode = apiAvailability.isGooglePlayServicesAvailable(mContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A dialog appears only for user-resolvable errors and only when an activity is given.
            // The method still returns false, and the dialog's result comes back to the activity
            // with PLAY_SERVICES_RESOLUTION_REQUEST.
            if (apiAvailability.isUserResolvableError(resultCode) && activity != null) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }

        return true;
    }

    /*
     * Function to restore delayed registration retries
     */
    void restoreAlarms() {
        /*
         * get all push senders
         * if they have a register alarm waiting restore it
         */
        Set<String> keys = mSettings.getAllKeys();
        // Every stored key is scanned, not only sender ids. Values that fail to parse report no
        // pending alarm.
        for (String key : keys) {
            String value = mSettings.getPrefKeyValue(key);
            PushSettings.JsonTuple tuple = mSettings.new JsonTuple(value);
            if (tuple.getAlarmRegisterStatus()) {
                // The system drops AlarmManager alarms on reboot while the flag stays in
                // preferences. The restored retry waits the full five minutes from now.
                registerDelayed(mContext, FIVE_MINUTES, key);
            }
        }
    }

    /*
     * Schedule a delayed registration retry for the sender
     */
    private void registerDelayed(Context context, long delayInMilliSeconds, String senderId) {
        Intent intent = new Intent(context, PushReceiver.class).setAction("com.lantavia.fcm.intent.REGISTRATION");
        intent.putExtra(PushResolver.INTENT_EXTRAS_SENDER, senderId);
        // The request code comes from the sender id, so each sender gets its own PendingIntent.
        // Scheduling again for the same sender replaces its earlier alarm and updates the extra.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, getCRC32Value(senderId), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device. The broadcast goes out once the device is awake after the
        // due time.
        alarmMgr.set(AlarmManager.RTC, DateTimeUtils.currentTimeMillis() + delayInMilliSeconds, alarmIntent);

        // set alarm flag
        mSettings.setPrefFcmRetryRegisterStatus(senderId, true);
    }
}
