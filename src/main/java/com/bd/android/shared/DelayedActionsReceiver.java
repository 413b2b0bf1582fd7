/*
 * Handles the broadcast for a pending app-lock PIN update by resending its stored cloud request on
 * a background thread. On success it marks the password as synced through SharedUtils. Any failed
 * send reschedules the same action through CustomCloudActions.postDelayed, so retries continue
 * every 15 minutes until one succeeds.
 */
package com.bd.android.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bd.android.connect.login.BdPdi;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DelayedActionsReceiver extends BroadcastReceiver {

    public static final String ACTION_PIN_UPDATE = "com.bd.android.shared.sdk.intent.ACTION_APPLOCK_PIN_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        //When the intent contains a message, we will send it
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        // Only ACTION_PIN_UPDATE carrying a payload extra is handled; every other action is
        // ignored.
        switch (action) {
            case ACTION_PIN_UPDATE:
                if (!intent.hasExtra(CustomCloudActions.JSON.PAYLOAD)) return;
                retryAsync(context, intent);
                break;
            default:
        }
    }

    private static void retryAsync(Context context, Intent intent) {
        // The send is network I/O, which Android forbids on the main thread where onReceive runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (intent == null) return;
                // The extra is parsed as a task JSON with service, method, app id and payload
                // keys, matching what postDelayed writes.
                String data = intent.getStringExtra(CustomCloudActions.JSON.PAYLOAD);
                if (data == null) return;
                try {
                    JSONObject task = new JSONObject(data);
                    String service = task.optString(CustomCloudActions.JSON.SERVICE, null);
                    // A missing field, a missing pdi or a JSON error ends the attempt silently,
                    // with no retry scheduled.
                    if (service == null) return;
                    String method = task.optString(CustomCloudActions.JSON.METHOD, null);
                    if (method == null) return;
                    String appId = task.optString(CustomCloudActions.JSON.APP_ID, null);
                    if (appId == null) return;
                    JSONObject payload = task.optJSONObject(CustomCloudActions.JSON.PAYLOAD);
                    if (payload == null) return;
                    JSONObject pdi = BdPdi.getSpecificPdi(appId);
                    if (pdi == null) return;
                    if (CustomCloudActions.sendCloudMessage(service, method, payload, pdi) == HttpURLConnection.HTTP_OK) {
                        SharedUtils.setPasswordSync(true);
                    } else {
                        // retry later
                        if (context != null)
                            CustomCloudActions.postDelayed(context, ACTION_PIN_UPDATE, service, method, appId, payload);
                    }
                } catch (JSONException ignore) {
                }
            }
        }).start();
    }


}
