/*
 * Logs a user in to a cloud account service, registers the device as an agent and loads the user's
 * profile, with each network step run off the main thread. A public perform* call starts an
 * AsyncTask or executor job, which calls a chain of blocking request methods: password, token,
 * external-token or bootstrap login, then connectLogin, registerAgent, reportAppState and
 * getUserInfo, each calling the next only on success. Every request returns an int status: 200 for
 * success, the HTTP code when it is not 200, or a fixed negative code for a missing or unusable
 * response. Results reach listeners in onPostExecute or on the main looper. Login and logout are
 * also broadcast on the default EventBus, which this singleton subscribes to so it can register or
 * drop its push receiver.
 */
package com.bd.android.connect.login;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.bd.android.connect.BDUtils;
import com.bd.android.connect.ConnectNotInitializedException;
import com.bd.android.connect.asyncs.BdExecutorService;
import com.bd.android.connect.asyncs.IFutureListener;
import com.bd.android.connect.asyncs.INotifyingExecutorService;
import com.bd.android.connect.cloudcom.BdCloudComm;
import com.bd.android.connect.cloudcom.BdCloudCommResponse;
import com.bd.android.connect.crash.ICrashReporter;
import com.bd.android.connect.eventbus.Events;
import com.bd.android.connect.events.EventsManager;
import com.bd.android.connect.push.PushManager;
import com.lantavia.connect.R;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectLoginManager {

    /**
     * Limit on recursive retries in getGoogleToken after an IOException.
     */
    private static final int MAX_FAILED_AUTHS = 5;
    /**
     * Singleton created by the first initialize call and returned by getInstance.
     */
    private static ConnectLoginManager mInstance;

    private Context mCntx = null;
    private ConnectAccountReceiver mConnectAccountReceiver = null;
    private ICrashReporter mCrashReporter;

    /**
     * Scope string passed to GoogleAuthUtil.getToken when requesting an access token for the
     * chosen account.
     */
    private static final String OAUTH_SCOPE = "oauth2:profile email";
    /**
     * Retry counter for getGoogleToken; it is kept on the instance, so its value carries from one
     * call to the next.
     */
    private int mFailedAuths = 0;

    /**
     * Created lazily by performFacebookLogin and reused for later calls.
     */
    private INotifyingExecutorService mExecutorService;

    private final String mAppId;
    private final String mPartnerId;
    private final String mSenderId;
    /**
     * Derived in the constructor as the partner id plus ".agent"; for partner id "p" it is
     * "p.agent". It keys the agent PDI, the push intent filter authority and the agent
     * destination's app_id.
     */
    private final String mAgentId;

    /**
     * Set by createAccount when the server reports that the user already exists. getTempUserToken
     * reads it and resets it, using it to choose between 2000 and 3000 on an AuthorizationError.
     */
    private boolean mUserAlreadyExists;
    private String mServerName;

    private ConnectLoginSettings mConnectLoginSettings = null;

    private ConnectLoginManager(Context context, String appId, String partnerId, String senderId) {
        mCntx = context;
        mAppId = appId;
        mPartnerId = partnerId;
        mSenderId = senderId;
        mAgentId = mPartnerId + ".agent";

        // Settings must be initialized before getInstance is called on the next line.
        ConnectLoginSettings.initialize(context);
        mConnectLoginSettings = ConnectLoginSettings.getInstance();
        mConnectAccountReceiver = new ConnectAccountReceiver();

        // Push is initialized here so it is ready before any login posts its event.
        PushManager.initialize(context);

        // Registration comes last so that event handlers never see a half-built instance.
        EventBus.getDefault().register(this);
    }

    private ConnectLoginManager(Context context, String appId, String partnerId, String senderId, ICrashReporter crashReporter) {
        this(context, appId, partnerId, senderId);
        // The crash reporter is only stored, so getCrashReporter returns null when the
        // four-argument initialize was used.
        mCrashReporter = crashReporter;
    }

    public ICrashReporter getCrashReporter() {
        return mCrashReporter;
    }

    //eventbus
    @Subscribe
    public void onLogin(Events.Login loginEvent) {
        // Runs on the thread that posted Events.Login (the default posting mode), which for
        // reportAppState is a background thread. It fills in missing profile data and starts
        // listening for agent push messages.
        if (BDUtils.DEBUG) {
            Log.e("EVENTBUS", "ConnectLoginManager received Login event");
        }
        checkBugFixUserMail();

        // The filter matches only intents whose data URI uses the bdpush scheme and whose
        // authority is mAgentId, so pushes addressed to other agents are ignored.
        IntentFilter pushFilter = new IntentFilter("com.lantavia.fcm.intent.RECEIVE");
        pushFilter.addDataScheme("bdpush");
        pushFilter.addDataAuthority(mAgentId, null);
        LocalBroadcastManager.getInstance(mCntx).registerReceiver(mConnectAccountReceiver, pushFilter);
    }

    /**
     * Clears stored credentials and stops listening for pushes when credentials are reported
     * invalid.
     */
    @Subscribe
    public void onInvalidCredentials(Events.InvalidCredentials event) {
        if (BDUtils.DEBUG) {
            Log.e("EVENTBUS", "ConnectLoginManager received Invalid Credentials event");
        }
        //clear data here
        ConnectLoginUtils.clearUserCredentials();

        LocalBroadcastManager.getInstance(mCntx).unregisterReceiver(mConnectAccountReceiver);
    }

    /**
     * Triggered by the event that executeLogout posts after the server confirms the logout.
     */
    @Subscribe
    public void onLogout(Events.Logout event) {
        //clear data here
        ConnectLoginUtils.clearUserCredentials();

        LocalBroadcastManager.getInstance(mCntx).unregisterReceiver(mConnectAccountReceiver);
    }

    //make sure the user got his mail and fingerprint
    void checkBugFixUserMail() {
        // When a logged-in user lacks a stored email or fingerprint, getUserInfo is re-run on a
        // new thread, because it makes a blocking network request and must not run on the caller's
        // thread.
        boolean loggedIn = ConnectLoginUtils.isLoggedIn();
        String mail = mConnectLoginSettings.getUserMail();
        if (loggedIn && (TextUtils.isEmpty(mail) || mConnectLoginSettings.getUserFingerprint() == null)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getUserInfo();
                }
            }).start();
        }
    }

    /**
     * Only the first call creates the instance; later calls are ignored even when their arguments
     * differ.
     */
    public static void initialize(Context context, String appId, String partnerId, String senderId) {
        if (mInstance == null) {
            mInstance = new ConnectLoginManager(context, appId, partnerId, senderId);
        }
    }

    /**
     * Same as the four-argument initialize, but also keeps a crash reporter that getCrashReporter
     * returns.
     */
    public static void initialize(Context context, String appId, String partnerId, String senderId, ICrashReporter crashReporter) {
        if (mInstance == null) {
            mInstance = new ConnectLoginManager(context, appId, partnerId, senderId, crashReporter);
        }
    }

    /**
     * Overrides the server used for the connect requests
     */
    public void setServerName(@NonNull String server) {
        // Takes effect for requests built after this call, because each request reads the field
        // when it is created.
        mServerName = server;
    }

    /**
     * Retrieve the instance of the initialized ConnectLoginManager
     *
     * @return The instance of the ConnectLoginManager
     * @throws ConnectNotInitializedException
     */
    public static ConnectLoginManager getInstance() {
        // Throws instead of returning null, so initialize must be called before any other use.
        if (mInstance == null) {
            throw new ConnectNotInitializedException("Login Manager not initialized");
        }

        return mInstance;
    }

    /**
     * This enables the login flow with username and password
     *
     * @param username The username of the login
     * @param password The password of the login
     * @param listener The callback for the ConnectLoginResponse
     */
    @Deprecated
    public void performLogin(String username, String password, LoginResponseListener listener) {
        // Runs getTempUserToken in the background, which on success continues through the whole
        // login chain.
        new LoginTask(username, password, listener).execute();
    }

    /**
     * Perform login with the bootstrap token
     *
     * @param token    The bootstrap token
     * @param listener The callback
     */
    public void performAutoLogin(String token, LoginResponseListener listener) {
        // The true flag selects checkBootStrap in LoginTask.doInBackground.
        new LoginTask(token, true, listener).execute();
    }

    /**
     * This enables the login with the account selected, this google login useful when the
     * user has more than one google accounts
     *
     * @param username The account to login with
     * @param listener A {@link GoogleLoginResponseListener} receiving information about intents
     * and errors if something went wrong at the google authentication level
     */
    public void performGoogleLogin(String username, GoogleLoginResponseListener listener) {
        // The account name is wrapped in a "com.google" Account, and the result is dispatched by
        // its type in GoogleLoginTask.
        new GoogleLoginTask(username, listener).execute();
    }

    /**
     * This enables the facebook login flow
     *
     * @param token    The access token used to authentificate in facebook
     * @param listener The server response
     */
    public void performFacebookLogin(final String token, final LoginResponseListener listener) {
        // The executor is created on first use and reused afterwards. The job runs
        // executeExternalNativeLogin in the background, and the listener is called on the main
        // looper.
        if (mExecutorService == null) {
            mExecutorService = new BdExecutorService();
        }

        mExecutorService.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return executeExternalNativeLogin(token, "facebook");
            }
        }).setListener(new IFutureListener<Integer>() {
            @Override
            public void onResult(Integer result, int error) {
                // A nonzero executor error reports -4006 whatever the job returned; otherwise the
                // job's own status is passed on unchanged.
                if (listener != null) {
                    if (error == 0) {
                        listener.onConnectLoginResponse(result);
                    } else {
                        //error reporting facebook login is not working
                        listener.onConnectLoginResponse(-4006);
                    }
                }
            }
        }, Looper.getMainLooper());

    }

    /**
     * This enables the login with token
     *
     * @param token    The non temp user token
     * @param listener The callback
     */
    public void performTokenLogin(String token, LoginResponseListener listener) {
        // The false flag with a non-empty token sends LoginTask straight to connectLogin, skipping
        // the username and password request.
        new LoginTask(token, false, listener).execute();
    }

    /**
     * This enables the logout
     *
     * @param listener The callback
     */
    public void performLogout(LogoutResponseListener listener) {
        // The listener gets executeLogout's status. Stored credentials are cleared only through
        // the Logout event, posted on server success.
        new LogoutTask(listener).execute();
    }

    /**
     * This enables the signup flow
     *
     * @param username The username of the account, this can be an email address
     * @param password The password
     * @param listener The callback
     */
    @Deprecated
    public void performCreateAccount(String username, String password, LoginResponseListener listener) {
        // On success the username is stored as the user email; on any other status credentials are
        // cleared.
        new CreateAccountTask(username, password, listener).execute();
    }

    /**
     * Get reset password email for the provided username
     *
     * @param username The username to retrieve the reset password email
     * @param listener The callback
     */
    @Deprecated
    public void performForgotPass(String username, ForgotResponseListener listener) {
        // Only reports a status; no login state is changed.
        new ForgotPassTask(username, listener).execute();
    }


    /*
     * Requests
     */
    @Deprecated
    private int forgotPass(String username) {
        // Asks for a password reset email. It returns 200 on an "ok" status, 2102 for
        // UserDoesNotExistError, the server code when one is given, -4006 for an error without a
        // code, and -156 when there is no response or the status is neither "ok" nor "error".
        BdCloudComm request = new BdCloudComm();
        request.setServerName(mCntx.getString(R.string.LOGIN_SERVER));

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user", username);
            jsonParams.put("partner_id", mPartnerId);
            jsonParams.put("redirect_url", "native://" + mAppId);
            String localeDevice = BDUtils.getLocaleDevice(true);
            // putOpt leaves "lang" out when the locale is null.
            jsonParams.putOpt("lang", localeDevice);
        } catch (JSONException e) {
        }

        BdCloudCommResponse response = request.request("user/forgot", jsonParams);

        if (response != null) {
            int httpCode = response.getHttpResponseCode();

            if (httpCode != 200) {
                return httpCode;
            } else {
                JSONObject jsonObj = response.getJsonRpcResponse();
                if (jsonObj != null) {
                    // optString returns "" for a missing status, so toLowerCase cannot fail here.
                    String status = jsonObj.optString("status").toLowerCase(Locale.ENGLISH);
                    if (status.equals("ok")) {
                        return 200;
                    } else if (status.equals("error")) {
                        int errorCode = jsonObj.optInt("code");
                        String errorType = jsonObj.optString("type");
                        if (errorType.equals("UserDoesNotExistError")) {
                            return 2102;
                        } else if (errorCode == 0) {
                            return -4006;
                        } else {
                            return errorCode;
                        }
                    }
                }
            }
        }
        return -156;
    }

    /**
     * Creates the account and then logs in. A new user token goes straight to connectLogin, and an
     * already-existing user falls back to a password login with mUserAlreadyExists set.
     */
    @Deprecated
    private int createAccount(String username, String password) {
        // Reset first so a flag left from an earlier call cannot change this call's error mapping.
        mUserAlreadyExists = false;

        BdCloudComm request = new BdCloudComm();
        request.setServerName(mCntx.getString(R.string.LOGIN_SERVER));

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user", username);
            jsonParams.put("pass", password);
            jsonParams.put("partner_id", mPartnerId);
            jsonParams.put("redirect_url", "native://" + mAppId);
            String localeDevice = BDUtils.getLocaleDevice(true);
            jsonParams.putOpt("lang", localeDevice);
        } catch (JSONException e) {

        }

        BdCloudCommResponse response = request.request("user/create", jsonParams);

        if (response != null) {
            int httpCode = response.getHttpResponseCode();

            if (httpCode != 200) {
                return httpCode;
            } else {
                JSONObject jsonObj = response.getJsonRpcResponse();
                if (jsonObj != null) {
                    String status = jsonObj.optString("status").toLowerCase(Locale.ENGLISH);
                    if (status.equals("ok")) {			//Sucessfull login
                        String tmpToken = jsonObj.optString("user_token");
                        // An "ok" status with an empty token falls through to -153.
                        if (tmpToken.length() > 0) {
                            return connectLogin(tmpToken);
                        }
                    } else if (status.equals("error")) {
                        int errorCode = jsonObj.optInt("code");
                        String errorType = jsonObj.optString("type");
                        if (errorType.equals("UserAlreadyExistsError") || errorType.equals("UserAlreadyExistsInMyBdError")) {
                            mUserAlreadyExists = true;
                            // The flag set just above tells getTempUserToken to return 2000 rather
                            // than 3000 if the password is then rejected.
                            return getTempUserToken(username, password);
                        } else if (errorCode == 0) {
                            return -4006;
                        } else {
                            return errorCode;
                        }
                    }
                }
            }
        }
        return -153;
    }

    /**
     * Exchanges username and password for a temporary user token and continues through
     * connectLogin, so a 200 here means the whole chain, down to getUserInfo, succeeded.
     */
    private int getTempUserToken(String username, String password) {
        // The flag is copied and cleared at once so that it affects only this attempt.
        boolean userAlreadyExists = mUserAlreadyExists;
        mUserAlreadyExists = false;
        BdCloudComm request = new BdCloudComm();
        request.setServerName(mCntx.getString(R.string.LOGIN_SERVER));

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user", username);
            jsonParams.put("pass", password);
            jsonParams.put("partner_id", mPartnerId);
            jsonParams.put("redirect_url", "native://" + mAppId);
        } catch (JSONException e) {
            // Parameter errors abort here, unlike the other request builders, which send whatever
            // was built.
            return -163;
        }

        BdCloudCommResponse response = request.request("user/login", jsonParams);

        if (response != null) {
            int httpCode = response.getHttpResponseCode();

            if (httpCode != 200) {
                return httpCode;
            } else {
                JSONObject jsonObj = response.getJsonRpcResponse();
                if (jsonObj != null) {
                    String status = jsonObj.optString("status").toLowerCase(Locale.ENGLISH);
                    if (status.equals("ok")) {			//Sucessfull login
                        String tmpToken = jsonObj.optString("user_token");
                        if (tmpToken.length() > 0) {
                            return connectLogin(tmpToken);
                        }
                    } else if (status.equals("error")) {
                        String errorType = jsonObj.optString("type");
                        int errorCode = jsonObj.optInt("code");
                        // Switch on the error type: for example, an AuthorizationError after
                        // createAccount found an existing user returns 2000; from a plain password
                        // login it returns 3000.
                        switch (errorType) {
                            case "AuthorizationError":
                                if (userAlreadyExists) {
                                    return 2000;
                                } else {
                                    return 3000;
                                }
                            case "InvalidParametersError":
                                return -401;
                            default:
                                if (errorCode == 0) {
                                    return -4006;
                                } else {
                                    return errorCode;
                                }
                        }
                    }
                }
            }
        }
        return -157;
    }

    /**
     * Resolves a bootstrap token. If the result carries no user token, the bootstrap token itself
     * goes to connectLogin. Otherwise the token is accepted only when an app id matching mAppId is
     * found, and the flow continues at registerAgent, skipping connectLogin.
     */
    private int checkBootStrap(String token) {
        //checking for null app id
        if (mAppId == null) {
            // Without an app id no response could match, so the request is not sent.
            return -4004;
        }

        mUserAlreadyExists = false;
        BdCloudComm request = new BdCloudComm();
        if (mServerName != null) {
            request.setServerName(mServerName);
        }

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.putOpt("bootstrap_token", token);
        } catch (JSONException e) {
            return -164;
        }

        BdCloudCommResponse response = request.request("connect/app_bootstrap", "retrieve", jsonParams, null);

        if (response != null) {
            int httpCode = response.getHttpResponseCode();

            if (httpCode != 200) {
                return httpCode;
            } else {
                JSONObject result = response.getResultResponse();
                if (result != null) {
                    // The null default lets a missing key be told apart from an empty string.
                    String userToken = result.optString("user_token", null);
                    if (userToken == null) {
                        return connectLogin(token);
                    } else {
                        String appId = null;
                        // A missing format_version is treated as "1.0". An unknown version leaves
                        // appId null, which ends in -4005.
                        String formatVersion = result.optString("format_version", "1.0");

                        switch (formatVersion) {
                            case "1.0":
                                appId = result.optString("app_id", null);
                                break;
                            case "2.0": {
                                JSONArray apps = result.optJSONArray("apps");
                                if (apps != null) {
                                    // The break leaves the for loop as soon as an entry matches,
                                    // because it sits inside the braces of the case. When nothing
                                    // matches, appId keeps the last entry's value and the check
                                    // below returns -4005.
                                    for (int i = 0; i < apps.length(); i++) {
                                        try {
                                            appId = apps.getJSONObject(i).optString("app_id", null);
                                            if (appId != null && appId.equals(mAppId)) {
                                                break;
                                            }
                                        } catch (JSONException e) {

                                        }
                                    }
                                }
                                break;
                            }
                        }

                        if (appId != null && appId.equals(mAppId)) {
                            // The user token is stored before the agent is registered, so
                            // registerAgent and later requests run with it already saved.
                            mConnectLoginSettings.setConnectUserToken(userToken);
                            return registerAgent(token);
                        } else {
                            return -4005;
                        }
                    }
                } else {
                    // A 200 reply without a result object reports the JSON-RPC error code instead.
                    return response.getErrorCodeFromJsonRPC();
                }
            }
        }
        return -150;
    }

    /**
     * Trades a temporary partner token for a user token and saves it, then registers the agent
     * with the same token sent as bootstrap_token. An empty user token returns -101, and no
     * response returns -152.
     */
    private int connectLogin(String tmpToken) {
        BdCloudComm request = new BdCloudComm();
        if (mServerName != null) {
            request.setServerName(mServerName);
        }

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("partner_user_token", tmpToken);
            jsonParams.put("partner_id", mPartnerId);
            // putOpt skips the key when mAppId is null.
            jsonParams.putOpt("app_id", mAppId);
            String type = mCntx.getString(R.string.TYPE_LOGIN);
            // The login type is sent only when the string resource is non-empty.
            if (!TextUtils.isEmpty(type)) {
                jsonParams.put("type", type);
            }
        } catch (JSONException e) {
            return -162;
        }

        BdCloudCommResponse response = request.request("connect/login", "connect", jsonParams, null);

        if (response != null) {
            int httpCode = response.getHttpResponseCode();

            if (httpCode != 200) {
                return httpCode;
            } else {
                JSONObject result = response.getResultResponse();
                if (result != null) {
                    String userToken = result.optString("user_token");
                    if (userToken.length() > 0) {
                        mConnectLoginSettings.setConnectUserToken(userToken);
                        return registerAgent(tmpToken);
                    }
                    return -101;
                } else {
                    return response.getErrorCodeFromJsonRPC();
                }
            }
        }

        return -152;
    }

    /**
     * Registers this device as an agent with identifiers gathered locally. A non-empty device_id
     * in the reply is stored and leads to reportAppState. A result with no device_id, like a
     * missing response, gives -151.
     */
    private int registerAgent(String token) {
        BdCloudComm request = new BdCloudComm();
        if (mServerName != null) {
            request.setServerName(mServerName);
        }

        JSONObject jsonParams = new JSONObject();
        // The agent's PDI is fetched here and passed with the request.
        JSONObject pdi = BdPdi.getSpecificPdi(mAgentId);
        try {
            String name = mConnectLoginSettings.getDeviceName();
            jsonParams.put("agent_detected_name", name);

            JSONArray macs = new JSONArray();
            String macAddress = BDUtils.getDeviceMacAddress(mCntx);
            if (BDUtils.DEBUG) {
                Log.d("LOG_MAC", "mac v1 : " + macAddress);
            }
            if (!TextUtils.isEmpty(macAddress)) {
                //if connect reports a fake mac address
                if (BDUtils.isFakeMacAddress(macAddress)) {
                    macAddress = BDUtils.getDeviceMacAddressV2();
                    if (BDUtils.DEBUG) {
                        Log.d("LOG_MAC", "mac v2 : " + macAddress);
                    }
                    if (!TextUtils.isEmpty(macAddress)) {
                        macs.put(macAddress.toUpperCase(Locale.ENGLISH));
                    }
                } else {
                    macs.put(macAddress.toUpperCase(Locale.ENGLISH));
                }
            }
            if (macs.length() > 0) {
                jsonParams.put("macs", macs);
            }

            JSONArray imeis = new JSONArray();
            String imei = BDUtils.getIMEI(mCntx);
            if (!TextUtils.isEmpty(imei)) {
                imeis.put(imei);
            }
            if (imeis.length() > 0) {
                jsonParams.put("imeis", imeis);
            }

            String androidid = BDUtils.getAndroidID(mCntx);
            if (!TextUtils.isEmpty(androidid)) {
                jsonParams.putOpt("androidid", androidid);
            }

            jsonParams.putOpt("device_type", BDUtils.getDeviceType(mCntx));
            jsonParams.putOpt("device_os", "android");
            jsonParams.putOpt("os_version", android.os.Build.VERSION.RELEASE);
            jsonParams.putOpt("bootstrap_token", token);
            // Build.SUPPORTED_ABIS exists from API 21, so older devices fall back to
            // Build.CPU_ABI. The first entry is the preferred ABI.
            if (Build.VERSION.SDK_INT >= 21) {
                jsonParams.putOpt("device_os_arch", Build.SUPPORTED_ABIS[0]);
            } else {
                jsonParams.putOpt("device_os_arch", Build.CPU_ABI);
            }

        } catch (JSONException e) {
        }

        BdCloudCommResponse response = request.request("connect/app_mgmt", "register_agent", jsonParams, pdi);

        if (response != null) {
            int httpCode = response.getHttpResponseCode();

            if (httpCode != 200) {
                return httpCode;
            } else {
                JSONObject result = response.getResultResponse();
                if (result != null) {
                    String device_id = result.optString("device_id");
                    if (device_id.length() > 0) {
                        mConnectLoginSettings.setConnectDeviceID(device_id);
                        return reportAppState();
                    }
                } else {
                    return response.getErrorCodeFromJsonRPC();
                }
            }
        }
        return -151;
    }

    /**
     * Reports the app as installed with state 1. On an "ok" status it registers for events and
     * loads the user profile, and that result becomes the status of the whole login chain.
     */
    private int reportAppState() {
        BdCloudComm request = new BdCloudComm();
        if (mServerName != null) {
            request.setServerName(mServerName);
        }

        JSONObject jsonParams = new JSONObject();
        JSONObject pdi = BdPdi.getSpecificPdi(mAgentId);
        try {
            jsonParams.put("app_id", mAppId);
            jsonParams.put("installed_version", BDUtils.getRunningAppVersionName(mCntx));
            jsonParams.put("result", "OK");
            jsonParams.put("state", 1);
        } catch (JSONException e) {
        }

        BdCloudCommResponse response = request.request("connect/app_mgmt", "report_app_state", jsonParams, pdi);

        if (response != null) {
            int httpCode = response.getHttpResponseCode();

            if (httpCode != 200) {
                return httpCode;
            } else {
                JSONObject result = response.getResultResponse();
                if (result != null) {
                    String status = result.optString("status");
                    if (TextUtils.equals(status, "ok")) {
                        EventsManager eventsManager = new EventsManager(mCntx);
                        JSONObject dest = getAgentDestination();
                        // Event registration is skipped when no device ID is stored.
                        if (dest != null) {
                            eventsManager.register(mSenderId, mAppId, dest, null);
                        }

                        int resp = getUserInfo();
                        // Events.Login is posted only once the profile has loaded, so onLogin and
                        // other subscribers see complete user data. It is posted on this
                        // background thread.
                        if (resp == 200) {
                            EventBus.getDefault().post(new Events.Login());
                        }
                        return resp;
                    }
                } else {
                    return response.getErrorCodeFromJsonRPC();
                }
            }
        }
        return -151;
    }

    /**
     * Public and blocking. It fetches the profile and stores fingerprint, email, display name and
     * account type. It returns 200 on success, the HTTP code or JSON-RPC error code on failure,
     * and -161 when there is no response.
     */
    public int getUserInfo() {
        JSONObject pdi = BdPdi.getSpecificPdi(mAppId);
        BdCloudComm request = new BdCloudComm();
        if (mServerName != null) {
            request.setServerName(mServerName);
        }

        BdCloudCommResponse response = request.request("connect/user_info", "getInfo", null, pdi);

        if (response != null) {
            int httpCode = response.getHttpResponseCode();

            if (httpCode != 200) {
                return httpCode;
            } else {
                JSONObject result = response.getResultResponse();
                if (result != null) {
                    // A missing fingerprint is stored as null, which makes checkBugFixUserMail
                    // fetch the profile again on the next login.
                    String fingerprint = result.optString("fingerprint", null);
                    mConnectLoginSettings.setUserFingerprint(fingerprint);

                    String email = result.optString("email");
                    mConnectLoginSettings.setUserMail(email);

                    String firstName = result.optString("firstname");
                    String lastName = result.optString("lastname");
                    // The name is joined and trimmed: "Ann" and "Lee" give "Ann Lee", "" and "Lee"
                    // give "Lee", and "Ann" with no last name stays "Ann".
                    String userName = firstName;
                    if (!TextUtils.isEmpty(lastName)) {
                        userName = (userName + " " + lastName).trim();
                    }
                    mConnectLoginSettings.setUserName(userName);
                    String accountType = result.optString("type", null);
                    mConnectLoginSettings.setAccountType(accountType);

                    return 200;
                } else {
                    return response.getErrorCodeFromJsonRPC();
                }
            }
        }

        return -161;
    }

    /**
     * Returns either an Integer status or the caught Google auth exception, so GoogleLoginTask can
     * start recovery on the main thread. A non-empty token is passed on to the "google" external
     * login.
     */
    private Object getGoogleToken(Account account) {
        try {
            Bundle extras = new Bundle();
            // Passed in the extras bundle given to GoogleAuthUtil.getToken.
            extras.putBoolean("suppressProgressScreen", true);
            String token = GoogleAuthUtil.getToken(mCntx, account, OAUTH_SCOPE, extras);
            if (!TextUtils.isEmpty(token)) {
                return executeExternalNativeLogin(token, "google");
            }
            //Couldn't get google access token. Requesting login again.
            return -4000;
        } catch (GooglePlayServicesAvailabilityException playEx) {
            return playEx;
        } catch (UserRecoverableAuthException userAuthEx) {
            return userAuthEx;
        } catch (GoogleAuthException authEx) {
            //Unrecoverable error
            return authEx;
        } catch (IOException ex) {
            //Temporary communication error with GooglePlay. Attempting retry
            if (ex.getMessage() != null && ex.getMessage().equals("NetworkError")) {
                return -102;
            }
            // Other IOExceptions retry by recursion. Starting from 0, five failures push the
            // counter to 5, and the sixth returns -4003 and resets it, which makes six attempts in
            // all.
            if (mFailedAuths < MAX_FAILED_AUTHS) {
                mFailedAuths++;
                return getGoogleToken(account);
            } else {
                //Number of retries has passed. Reporting failure.
                mFailedAuths = 0;
                //Google auth failed
                return -4003;
            }
        }
    }

    /**
     * Exchanges a third-party access token for a temporary user token and continues through
     * connectLogin. Unlike the other requests, it reads the body before the HTTP code, so an error
     * body on a non-200 reply can still map to a specific code.
     */
    private int executeExternalNativeLogin(String token, String ext_src) {
        BdCloudComm request = new BdCloudComm();
        request.setServerName(mCntx.getString(R.string.LOGIN_SERVER));
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("ext_src", ext_src);
            jsonParams.put("token", token);
            jsonParams.put("partner_id", mPartnerId);
            jsonParams.put("redirect_url", "native://" + mAppId);
        } catch (JSONException e) {

        }

        BdCloudCommResponse response = request.request("user/external_login", jsonParams);

        if (response != null) {
            int httpCode = response.getHttpResponseCode();

            // The error body is checked first, then the JSON-RPC body if it is absent.
            JSONObject jsonObj = response.getErrorResponse();
            if (jsonObj == null) {
                jsonObj = response.getJsonRpcResponse();
            }

            if (jsonObj != null) {
                String status = jsonObj.optString("status");
                if (status.equalsIgnoreCase("ok")) {    //Sucessfull login
                    String tmpToken = jsonObj.optString("user_token");
                    if (tmpToken.length() > 0) {
                        return connectLogin(tmpToken);
                    }
                } else if (status.equalsIgnoreCase("error")) {
                    int errorCode = jsonObj.optInt("code");
                    String errorType = jsonObj.optString("type");

                    if (errorType.equalsIgnoreCase("InvalidParametersError")) {
                        return -4001;
                    } else if (errorType.equalsIgnoreCase("token_problem")) {
                        return -4002;
                    } else if (errorType.equalsIgnoreCase("SocialNetworkEmailError")) {
                        return -4008;
                    } else if (errorCode == 0) {
                        return httpCode;
                    } else {
                        return errorCode;
                    }
                }
            }
            // Reached when there is no parsable body, the status is unknown, or "ok" comes with an
            // empty token.
            return httpCode;
        }

        return -154;
    }

    /**
     * Logs out on the server using the app's PDI. It returns -155 without sending anything when no
     * PDI exists. On an "ok" status it posts Events.Logout, which makes onLogout clear credentials
     * and unregister the push receiver.
     */
    private int executeLogout() {
        JSONObject pdi = BdPdi.getSpecificPdi(mAppId);
        if (pdi == null) {
            return -155;
        }

        BdCloudComm request = new BdCloudComm();
        if (mServerName != null) {
            request.setServerName(mServerName);
        }

        BdCloudCommResponse response = request.request("connect/login", "logout", null, pdi);

        if (response != null) {
            int httpCode = response.getHttpResponseCode();

            if (httpCode != 200) {
                return httpCode;
            } else {
                JSONObject result = response.getResultResponse();
                if (result != null) {
                    String status = result.optString("status");
                    if (status.equalsIgnoreCase("ok")) {
                        EventBus.getDefault().post(new Events.Logout());
                        if (BDUtils.DEBUG) {
                            Log.e("EVENTBUS", "ConnectLoginManager posted a Logout event");
                        }
                        return 200;
                    }
                } else {
                    return response.getErrorCodeFromJsonRPC();
                }
            }
        }

        return -155;
    }

    /**
     * Builds the device_id and agent app_id pair used as the event registration destination, or
     * returns null before any device ID has been stored.
     */
    private JSONObject getAgentDestination() {
        ConnectLoginSettings settings = ConnectLoginSettings.getInstance();
        String deviceID = settings.getConnectDeviceID();
        if (deviceID == null) {
            return null;
        }

        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.putOpt("device_id", deviceID);
            obj.putOpt("app_id", mAgentId);
        } catch (JSONException e) {
        }

        return obj;
    }

    /**
     * Returns the app id given to initialize, which may be null.
     */
    public String getAppID() {
        return mAppId;
    }

    /**
     * Read from settings, so it reflects the most recent getUserInfo.
     */
    public String getUserFingerprint() {
        return mConnectLoginSettings.getUserFingerprint();
    }

    /*
     * Asyncs
     */
    class LoginTask extends AsyncTask<Void, Void, Integer> {
        //check if it's a bootstrap token
        private boolean isAutoLogin = false;
        /**
         * One of three flows, chosen in doInBackground: bootstrap token, non-temporary token, or
         * username and password. The outcome is reported to the listener on the UI thread, and the
         * stored state is updated afterwards.
         */
        private LoginResponseListener mListener;

        private String mUsername = null;
        private String mPass = null;
        private String mTempUserToken = null;

        LoginTask(String username, String pass, LoginResponseListener listener) {
            isAutoLogin = false;
            mListener = listener;
            mUsername = username;
            mPass = pass;
        }

        LoginTask(String token, boolean autoLogin, LoginResponseListener listener) {
            isAutoLogin = autoLogin;
            mTempUserToken = token;
            mListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (isAutoLogin) {
                // The bootstrap check comes first, so a bootstrap token is never sent to
                // connectLogin directly.
                return checkBootStrap(mTempUserToken);
            } else if (!TextUtils.isEmpty(mTempUserToken)) {
                return connectLogin(mTempUserToken);
            } else {
                return getTempUserToken(mUsername, mPass);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mListener != null) {
                mListener.onConnectLoginResponse(result);
            }

            // The listener is called before stored state changes. On success the email is saved
            // only in the password flow, because the token constructors leave mUsername null. Any
            // failure clears credentials.
            if (result == 200) {
                if (!TextUtils.isEmpty(mUsername)) {
                    mConnectLoginSettings.setUserMail(mUsername);
                }
                if (BDUtils.DEBUG) {
                    Log.e("EVENTBUS", "ConnectLoginManager posted a Login event");
                }
            } else {
                //clear data here
                ConnectLoginUtils.clearUserCredentials();
            }
        }
    }

    /**
     * Runs createAccount in the background. On success the username is stored as the email; on
     * failure credentials are cleared.
     */
    @Deprecated
    class CreateAccountTask extends AsyncTask<Void, Void, Integer> {
        private LoginResponseListener mListener;

        private String mUsername = null;
        private String mPass = null;

        public CreateAccountTask(String username, String pass, LoginResponseListener listener) {
            mListener = listener;
            mUsername = username;
            mPass = pass;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return createAccount(mUsername, mPass);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mListener != null) {
                mListener.onConnectLoginResponse(result);
            }
            if (result == 200) {
                //we have a valid login session
                if (!TextUtils.isEmpty(mUsername)) {
                    mConnectLoginSettings.setUserMail(mUsername);
                }
            } else {
                //clear data here
                ConnectLoginUtils.clearUserCredentials();
            }
        }
    }

    /**
     * Runs forgotPass in the background and passes its status to the listener unchanged.
     */
    @Deprecated
    class ForgotPassTask extends AsyncTask<Void, Void, Integer> {
        private ForgotResponseListener mListener;

        private String mUsername = null;

        public ForgotPassTask(String username, ForgotResponseListener listener) {
            mListener = listener;
            mUsername = username;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return forgotPass(mUsername);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mListener != null) {
                mListener.onConnectForgotResponse(result);
            }
        }
    }

    /**
     * Runs getGoogleToken in the background and sends each kind of result to the matching listener
     * method.
     */
    class GoogleLoginTask extends AsyncTask<Void, Void, Object> {
        private Account mGoogleAccount;
        private GoogleLoginResponseListener mListener;

        public GoogleLoginTask(String accountName, GoogleLoginResponseListener listener) {
            // The account name is wrapped in a Google account of type "com.google" for
            // GoogleAuthUtil.
            mGoogleAccount = new Account(accountName, "com.google");
            mListener = listener;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return getGoogleToken(mGoogleAccount);
        }

        @Override
        protected void onPostExecute(Object result) {
            // With a null listener nothing is stored or cleared, even on success.
            if (mListener != null) {
                // Subclasses are tested first: GooglePlayServicesAvailabilityException extends
                // UserRecoverableAuthException, which extends GoogleAuthException. Reordering the
                // checks would send the more specific errors to a general branch.
                if (result instanceof GooglePlayServicesAvailabilityException) {
                    GooglePlayServicesAvailabilityException playEx = (GooglePlayServicesAvailabilityException) result;
                    mListener.handlePlayServicesError(playEx.getConnectionStatusCode());
                } else if (result instanceof UserRecoverableAuthException) {
                    UserRecoverableAuthException userAuthEx = (UserRecoverableAuthException) result;
                    mListener.handleUserAuthError(userAuthEx.getIntent());
                } else if (result instanceof GoogleAuthException) {
                    // Any other Google auth exception is reported as -4007.
                    mListener.onGoogleLoginResponse(-4007);
                } else if (result instanceof Integer) {
                    mListener.onGoogleLoginResponse((int) result);
                    // The account name is stored as the email only when the whole chain returns
                    // 200; any other status clears credentials.
                    if (((int) result) == 200) {
                        //we have a valid login session
                        if (mGoogleAccount != null) {
                            mConnectLoginSettings.setUserMail(mGoogleAccount.name);
                        }
                    } else {
                        //clear data here
                        ConnectLoginUtils.clearUserCredentials();
                    }
                }
            }
        }
    }

    /**
     * Runs executeLogout in the background and passes its status to the listener.
     */
    class LogoutTask extends AsyncTask<Void, Void, Integer> {
        private LogoutResponseListener mListener;

        public LogoutTask(LogoutResponseListener listener) {
            mListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return executeLogout();
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (mListener != null) {
                mListener.onConnectLogoutResponse(result);
            }
        }
    }

    /**
     * Receives the final status of a login or account creation chain on the main thread: 200 on
     * success, otherwise an HTTP, server or negative local code.
     */
    public interface LoginResponseListener {
        void onConnectLoginResponse(int status);
    }

    /**
     * Receives the final status of a Google login, or a Play services status code, or a recovery
     * intent from a user-recoverable auth error.
     */
    public interface GoogleLoginResponseListener {
        void onGoogleLoginResponse(int status);

        void handlePlayServicesError(int connectionStatusCode);

        void handleUserAuthError(Intent intent);
    }

    /**
     * Receives the password-reset status from forgotPass.
     */
    public interface ForgotResponseListener {
        void onConnectForgotResponse(int status);
    }

    /**
     * Receives executeLogout's status: 200 when the server confirmed the logout.
     */
    public interface LogoutResponseListener {
        void onConnectLogoutResponse(int status);
    }
}
