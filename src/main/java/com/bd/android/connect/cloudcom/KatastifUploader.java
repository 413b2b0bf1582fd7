/*
 * Uploads a file in two steps. It first posts the file's MD5, size, name and the given app ID to
 * the katastif manager service. If that call answers 200 with a non-empty "uri", it then sends the
 * file itself to that address. The response returned comes from whichever step ran last, or is
 * null when there is no login data or no first response.
 */
package com.bd.android.connect.cloudcom;

import android.support.annotation.WorkerThread;

import com.bd.android.connect.BDHashing;
import com.bd.android.connect.login.BdPdi;
import com.bd.android.connect.login.ConnectLoginManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class KatastifUploader {
    private static final String TAG = KatastifUploader.class.getSimpleName();
    private static final String SERVICE = "katastif/manager";

    @WorkerThread
    public static BdCloudCommResponse upload(String appId, File file) {
        BdCloudComm comm = new BdCloudComm();

        try {
            JSONObject reqPayload = generateParamsRequestBody(appId, file);
            // Login data is looked up by the login manager's app ID, not by the appId argument,
            // which only goes into the payload.
            JSONObject pdi = BdPdi.getSpecificPdi(ConnectLoginManager.getInstance().getAppID());

            if (pdi == null) {
                return null;
            }

            BdCloudCommResponse response = comm.request(SERVICE, "add",  reqPayload, pdi);

            if (response == null) {
                return null;
            }

            if (response.getHttpResponseCode() == 200) {
                JSONObject resultJson = response.getResultResponse();

                if (resultJson != null) {
                    String uri = resultJson.optString("uri");

                    // optString gives an empty string for a missing key, so the length test is
                    // what skips the second step.
                    if (uri != null && uri.length() > 0) {
                        return comm.requestToNonDefaultUrl(uri, file);
                    }
                }
            }

            return response;
        } catch (JSONException e) {
            // Only payload building throws JSONException here, and -106 marks that failure.
            return new BdCloudCommResponse(-106, "{}");
        }
    }

    private static JSONObject generateParamsRequestBody(String appId, File file) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("md5", BDHashing.file_md5(file.getAbsolutePath()));
        body.put("file_size", file.length());
        body.put("service", appId);

        JSONObject metadata = new JSONObject();
        metadata.put("content_type", "application/octet-stream");
        metadata.put("file_name", file.getName());
        body.put("metadata", metadata);

        return body;
    }

}
