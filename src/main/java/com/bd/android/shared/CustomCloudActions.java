/*
 * Sends one cloud request and reduces its outcome to a single int, and schedules or cancels a
 * deferred retry of such a request keyed by an action name. sendCloudMessage returns 200 only on
 * full success, so callers compare against HTTP_OK alone. postDelayed stores the service, method,
 * app id and payload as one JSON string, under the same keys DelayedActionsReceiver reads back
 * before calling sendCloudMessage again.
 */
package com.bd.android.shared;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bd.android.connect.BDUtils;
import com.bd.android.connect.cloudcom.BdCloudComm;
import com.bd.android.connect.cloudcom.BdCloudCommResponse;
import com.bd.android.connect.scheduler.BDTaskScheduler;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomCloudActions {

    static final String TAG = "CustomCloudActions";
    private static final int STATUS_NOT_OK = -4401;
    private static String EXTRA_PAYLOAD = "EXTRA_PAYLOAD";

    /**
     * Returns -101 when there is no response or the body can't be parsed, and the HTTP code itself
     * when it isn't 200. It returns -108 when the body lacks result or the result lacks status,
     * 200 when status is the string "ok" or the integer 0, and -4401 for any other status.
     */
    public static int sendCloudMessage(@NonNull String service, @NonNull String method, @NonNull JSONObject payload, @NonNull JSONObject pdi) {
        BdCloudComm c = new BdCloudComm();
        BdCloudCommResponse ri = c.request(service, method, payload, pdi);
        if (ri == null)
            return -101; // E_UNKNOWN_COMMUNICATION_PROBLEM
        int resultCode = ri.getHttpResponseCode();
        if (resultCode == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject cloudResponse = ri.getJsonRpcResponse();
                if (cloudResponse == null || !cloudResponse.has("result")) {
                    BDUtils.logDebugError(TAG, " return sendCloudMessage E_MALFORMED_SERVER_RESPONSE");
                    return -108;
                }
                cloudResponse = ri.getResultResponse();
                if (cloudResponse == null || !cloudResponse.has("status")) {
                    BDUtils.logDebugError(TAG, " return sendCloudMessage E_MALFORMED_SERVER_RESPONSE");
                    return -108;
                }
                Object status = cloudResponse.get("status");
                if (status instanceof String && status.equals("ok")) {
                    BDUtils.logDebugError(TAG, " return sendCloudMessage HTTP_OK");
                    return HttpURLConnection.HTTP_OK;
                } else if (status instanceof Integer && ((int) status) == 0) {
                    BDUtils.logDebugError(TAG, " return sendCloudMessage HTTP_OK");
                    return HttpURLConnection.HTTP_OK;
                } else {
                    BDUtils.logDebugError(TAG, " return sendCloudMessage STATUS_NOT_OK");
                    return STATUS_NOT_OK;
                }
            } catch (JSONException e) {
                BDUtils.logDebugError(TAG, " return sendCloudMessage E_UNKNOWN_COMMUNICATION_PROBLEM");
                return -101;
            }
        } else {
            BDUtils.logDebugError(TAG, " return sendCloudMessage ri.ErrorType = " + ri.getHttpResponseCode());
            return resultCode;
        }

    }

    public static void postDelayed(Context context, String action, String service, String method, String appId, JSONObject payload) {
        try {
            JSONObject task = new JSONObject();
            task.put(JSON.METHOD, method);
            task.put(JSON.SERVICE, service);
            task.put(JSON.APP_ID, appId);
            task.put(JSON.PAYLOAD, payload);
            // The task runs after 15 minutes, that is 900 seconds. If building the JSON fails,
            // nothing is scheduled and the caller is not told.
            BDTaskScheduler.getInstance(context).scheduleOneOffTask(0, action, task.toString(), TimeUnit.MINUTES.toSeconds(15), true);
        } catch (JSONException ignore) {
        }
    }

    public static void clearDelayedAction(Context context, String action) {
        // Cancels by the same action name used in postDelayed.
        BDTaskScheduler.getInstance(context).cancelOneOffTask(action);
    }


    public static class JSON {
        /**
         * Keys shared by the scheduled task JSON and the receiver that parses it.
         */
        public final static String APP_ID = "app_id";
        public final static String SERVICE = "service";
        public final static String METHOD = "method";
        public final static String PAYLOAD = "payload";
        public static final String APP_PASSWORD = "antitheft.android.apppin";
    }


}
