package com.bd.android.connect.commands;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bd.android.connect.BDUtils;
import com.bd.android.connect.cloudcom.BdCloudComm;
import com.bd.android.connect.cloudcom.BdCloudCommResponse;
import com.bd.android.connect.login.BdPdi;
import com.bd.android.connect.push.IPushRegisterListener;
import com.bd.android.connect.push.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acknowledges commands and reports task status and summaries. Synchronous methods return the
 * response or null. Async methods return an int code, and the server result arrives through the
 * listener.
 */
public class CommandsManager {
    private static final String TAG = CommandsManager.class.getSimpleName();

    private static final String TASKS_SERVICE = "connect/tasks_mgmt";
    private static final String COMMAND_SERVICE = "connect/commands";

    public static final String STATUS_COMMAND_RUNNING = "running";
    public static final String STATUS_COMMAND_IDLE = "idle";

    /**
     * Used both as the HTTP 200 check in callbacks and as the "request dispatched" return code.
     */
    public static final int RESULT_OK = 200;
    public static final int ERROR_NULL_PARAMETER = -1;
    public static final int ERROR_NO_LOGIN_DATA = -3;
    public static final int ERROR_JSON_EXCEPTION = -4;

    private PushManager mPushManager;
    private BdCloudComm mBdCloudComm;
    private CommandsSettings mCommandsSettings;

    public interface CommandsListener {
        void onRegister(String nimbusID);
        void onAck(BdCloudCommResponse response);
    }

    public CommandsManager(Context ctx) {
        // Must run before getInstance.
        PushManager.initialize(ctx);
        mPushManager = PushManager.getInstance();
        mCommandsSettings = CommandsSettings.init(ctx);
        mBdCloudComm = new BdCloudComm();
    }

    /**
     *  Registers user device to push and cloud messaging service.
     *
     *  Parameters are the same as for the {@link com.bd.android.connect.push.PushManager} methods <i>registerToPush()</i> and <i>registerToNimbus</i>.
     *
     * @param pushSenderId
     * @param appId
     * @param listener
     */
    public int register(@NonNull String pushSenderId, @NonNull final String appId, @Nullable final CommandsListener listener) {
        // Push registration runs first. Its success triggers Nimbus registration with this same
        // listener, so onPushNimbusRegister delivers the final id. A null regId or deviceId ends
        // with onRegister(null).
        IPushRegisterListener pushListener = new IPushRegisterListener() {
            @Override
            public void onPushGoogleRegister(String regId, String deviceId) {
                if(regId==null || deviceId==null) {
                    if (listener != null) {
                        listener.onRegister(null);
                    }
                    return;
                }
                mPushManager.registerToNimbus(regId, deviceId, appId, "event", null, this);
            }

            @Override
            public void onPushNimbusRegister(String nimbusId) {
                if (listener != null) {
                    listener.onRegister(nimbusId);
                }
            }
        };
        mPushManager.registerToPush(pushSenderId, pushListener, null);
        // Returned at once; the outcome only reaches the listener.
        return RESULT_OK;
    }

    /**
     * Asynchronous version of ack method.
     *
     * @param command
     * @param status Command status JSONObject
     * @param listener If you need to track when this asynchronous call finished provide a {@link CommandsListener} that handles the result.
     */
    public int ackAsync(@NonNull BdCommand command, @Nullable JSONObject status, @Nullable final CommandsListener listener) {
        if (command == null) {
            return ERROR_NULL_PARAMETER;
        }
        return ackAsync(command.getAppID(), command.getID(), status, listener);
    }

    /**
     * Asynchronous version of ack method.
     *
     * @param appId
     * @param commandId
     * @param status Command status JSONObject
     * @param listener If you need to track when this asynchronous call finished provide a {@link CommandsListener} that handles the result.
     */
    public int ackAsync(@NonNull String appId, @NonNull String commandId, @Nullable JSONObject status, @Nullable final CommandsListener listener) {
        // Rejects only when both are null; a single null is passed on to the payload or the PDI
        // lookup.
        if (appId == null && commandId == null) {
            return ERROR_NULL_PARAMETER;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("command_id", commandId);
            // org.json drops the key when status is null, so "command_status" is then absent.
            payload.put("command_status", status);

            JSONObject pdi = BdPdi.getSpecificPdi(appId);
            if (pdi == null) {
                return ERROR_NO_LOGIN_DATA;
            }

            mBdCloudComm.requestAsync(COMMAND_SERVICE, "complete",
                    payload, pdi,
                    new BdCloudComm.ResponseCallback() {
                        @Override
                        public void onResponseCallback(BdCloudCommResponse response) {
                            if (listener != null) {
                                listener.onAck(response);
                            }
                        }
                    }
            );
            // Means the request was dispatched, not that the server accepted it.
            return RESULT_OK;
        } catch (JSONException e) {
            return ERROR_JSON_EXCEPTION;
        }
    }

    /**
     * Confirms that the given command has been executed.
     *
     * @param command command to acknowledge
     * @param status Command status JSONObject
     * @return BdCloudCommResponse on success
     */
    public BdCloudCommResponse ack(@NonNull BdCommand command, @Nullable JSONObject status) {
        if (command == null) {
            return null;
        }
        return ack(command.getAppID(), command.getID(), status);
    }

    /**
     * Confirms that the given command has been executed.
     *
     * @param appId
     * @param commandId
     * @param status Command status JSONObject
     * @return BdCloudCommResponse on success
     */
    public BdCloudCommResponse ack(@NonNull String appId, @NonNull String commandId, @Nullable JSONObject status) {
        // Same rule as ackAsync: only both-null is rejected.
        if (appId == null && commandId == null) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("command_id", commandId);
            payload.put("command_status", status);

            JSONObject pdi = BdPdi.getSpecificPdi(appId);
            if (pdi == null) {
                return null;
            }

            return mBdCloudComm.request(COMMAND_SERVICE, "complete", payload, pdi);
        } catch (JSONException e) {}
        return null;
    }

    /**
     * Asynchronous version of {@link CommandsManager#reportStatus(String, String, String)}
     *
     * @param taskName
     * @param status
     * @param appId
     * @param listener
     * @return RESULT_OK or an error code
     */
    public int reportStatusAsync(@NonNull final String taskName, @NonNull final String status, @NonNull String appId, @Nullable final CommandsListener listener) {
        // Empty strings are rejected as well as nulls.
        if (taskName == null || taskName.isEmpty() || appId == null || appId.isEmpty() || status == null || status.isEmpty()) {
            return ERROR_NULL_PARAMETER;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("task_name", taskName);
            payload.put("status", status);

            JSONObject pdi = BdPdi.getSpecificPdi(appId);
            if (pdi == null) {
                return ERROR_NO_LOGIN_DATA;
            }

            // Skips the request when this status equals the last one confirmed for the task. The
            // listener still gets a synthetic 200 with "{}".
            if (status.equals(mCommandsSettings.getLastTaskStatus(taskName))) {
                BdCloudCommResponse response = new BdCloudCommResponse(RESULT_OK, "{}");
                if (listener != null) {
                    listener.onAck(response);
                }
                return RESULT_OK;
            }

            mBdCloudComm.requestAsync(TASKS_SERVICE, "report_status",
                    payload, pdi,
                    new BdCloudComm.ResponseCallback() {
                        @Override
                        public void onResponseCallback(BdCloudCommResponse response) {
                            // Only a confirmed report updates the cache, so an unconfirmed status
                            // is sent again on the next call.
                            if (response.getHttpResponseCode() == RESULT_OK && response.getResultResponse() != null) {
                                mCommandsSettings.updateTask(taskName, status);
                            }
                            if (listener != null) {
                                listener.onAck(response);
                            }
                        }
                    });
            return RESULT_OK;
        } catch (JSONException e) {
            return ERROR_JSON_EXCEPTION;
        }
    }

    /**
     * Reports the status of a single task which belongs to the set of tasks created from a specific command. Also requires app id which can be exctacted from the command.
     *
     * @param taskName
     * @param status
     * @param appId
     * @return BdCloudCommResponse on success
     */
    public BdCloudCommResponse reportStatus(@NonNull String taskName, @NonNull String status, @NonNull String appId) {
        if (taskName == null || taskName.isEmpty() || appId == null || appId.isEmpty() || status == null || status.isEmpty()) {
            return null;
        }

        BdCloudCommResponse response = null;
        JSONObject payload = new JSONObject();

        try {
            payload.put("task_name", taskName);
            payload.put("status", status);

            JSONObject pdi = BdPdi.getSpecificPdi(appId);
            if (pdi == null) {
                return null;
            }

            // Same skip as the async path. This method never calls updateTask, so only
            // reportStatusAsync fills the cache.
            if (status.equals(mCommandsSettings.getLastTaskStatus(taskName))) {
                return new BdCloudCommResponse(RESULT_OK, "{}");
            }

            response = mBdCloudComm.request(TASKS_SERVICE, "report_status", payload, pdi);
        } catch (JSONException e) {}

        return response;
    }

    /**
     * Asynchronous version of {@link CommandsManager#reportSummary(String, JSONObject, String)}
     * @param taskName
     * @param summary
     * @param appId
     * @param listener
     * @return RESULT_OK or an error code
     */
    public int reportSummaryAsync(@NonNull String taskName, @Nullable JSONObject summary, @NonNull String appId, @Nullable final CommandsListener listener) {
        if (taskName == null || taskName.isEmpty() || appId == null || appId.isEmpty()) {
            return ERROR_NULL_PARAMETER;
        }

        try {
            JSONObject payload = new JSONObject();
            payload.put("task_name", taskName);
            // A null summary drops the key; unlike reportSummary, this path accepts it.
            payload.put("summary", summary);

            JSONObject pdi = BdPdi.getSpecificPdi(appId);
            if (pdi == null) {
                return ERROR_NO_LOGIN_DATA;
            }

            mBdCloudComm.requestAsync(TASKS_SERVICE, "report_summary",
                    payload, pdi,
                    new BdCloudComm.ResponseCallback() {
                        @Override
                        public void onResponseCallback(BdCloudCommResponse response) {
                            if (listener != null) {
                                listener.onAck(response);
                            }
                        }
                    }
            );
            return RESULT_OK;
        } catch (JSONException e) {
            return ERROR_JSON_EXCEPTION;
        }
    }

    /**
     * Reports the summary of a single task which belongs to the set of tasks created from a specific command.
     * Application developer is free to provide custom JSONObjects like device and task summaries, error details, etc.
     *
     * @param taskName
     * @param summary
     * @param appId
     * @return BdCloudCommResponse on success
     */
    public BdCloudCommResponse reportSummary(@NonNull String taskName, @NonNull JSONObject summary, @NonNull String appId) {
        if (taskName == null || taskName.isEmpty() || appId == null || appId.isEmpty() || summary == null) {
            return null;
        }

        BdCloudCommResponse response = null;

        try {
            JSONObject payload = new JSONObject();
            payload.put("task_name", taskName);
            payload.put("summary", summary);


            JSONObject pdi = BdPdi.getSpecificPdi(appId);
            if (pdi == null) {
                return null;
            }

            response = mBdCloudComm.request(TASKS_SERVICE, "report_summary", payload, pdi);
        } catch (JSONException e) {}

        return response;
    }

    /**
     * Builds a command from the bundle's "app_fields" string. Returns null for a null bundle or a
     * malformed command.
     */
    public static BdCommand parseBundle(Bundle extras){
        if(extras==null)
            return null;

        BdCommand com = new BdCommand(extras.getString("app_fields"));
        BDUtils.logDebugError(TAG, "CommandsManager parseBundle command: " + com.toString());

        if(com.isMalformed())
            return null;

        return com;
    }
}
