/*
 * Sends a JSON body by HTTP POST to a cloud service and wraps the status code and body text in a
 * BdCloudCommResponse. request decides how the server set is used: either one pass per server
 * until one answers 200, or several passes against the first server the set yields. ask runs the
 * passes and opens a fresh connection for each one through getConnection. When every pass fails,
 * ask builds an {"error": ...} body from the last recorded failure. Client ID and UUID are read
 * from BdCloudCommSettings once, in the constructor, and sent as headers on each request.
 */
package com.bd.android.connect.cloudcom;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.bd.android.connect.BDUtils;
import com.squareup.okhttp.OkUrlFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for our communication protocol. Used internally.
 */
class BdCloudCommWrapper {

    private static final String TAG = BdCloudCommWrapper.class.getSimpleName();
    private String mClientID = null;
    private String mNimbusUUID = null;
    /**
     * Used as both the connect and the read timeout, in milliseconds, for every connection ask
     * opens.
     */
    private int mTimeout = 30000; //30 seconds for HTTP traffic with server
    private Set<String> mServers;
    /**
     * When true and there are several servers, each server is tried once. When true with one
     * server, ask makes up to MAX_RETRIES extra passes.
     */
    private boolean mUseRetries = false;

    private BdCloudCommSettings mSettings = null;

    /**
     * Shared by all instances. Each request takes the next number so that its log lines in ask can
     * be matched up.
     */
    private static int reqIndex = 0;

    /**
     * Cap on how much of a non-200 error body is kept as the error message.
     */
    private static final int MAX_ERR_BUFF_READ = 1024;
    private static final int BUFF_SIZE = 4096;

    /**
     * Counts extra passes after the first: 3 gives four attempts in ask, and 0 gives one.
     */
    static final int MAX_RETRIES = 3;
    static final int DEFAULT_MAX_RETRIES = 0;

    /**
     * The client ID and UUID strings are copied here, so later changes in settings are not seen by
     * this instance.
     */
    BdCloudCommWrapper(Set<String> servers) {
        mSettings = BdCloudCommSettings.getInstance();
        mClientID = mSettings.getNimbusClientID();
        mNimbusUUID = mSettings.getNimbusUUID();
        this.mServers = servers;
    }

    /**
     * request calls size() and iterator() on this set, so it must not be null.
     */
    void setServers(Set<String> servers) {
        mServers = servers;
    }

    void setUseRetries(boolean useRetries) {
        mUseRetries = useRetries;
    }

    BdCloudCommResponse request(@NonNull String service, String data) {
        int requestNumber = reqIndex++;

        BDUtils.logDebugError("DISPATCH", "Request in BdCloudCommWrapper...");

        BdCloudCommResponse response = null;
        // With retries on and more than one server, each server gets a single pass in set
        // iteration order, and the loop stops at the first 200. Otherwise response holds the last
        // server's result. An empty set with retries on runs no pass and leaves response null.
        if (mUseRetries && mServers.size() != 1) {
            BDUtils.logDebugError("DISPATCH", " Dispatched request, mServers = " + mServers);
            for (String server : mServers) {
                BDUtils.logDebugError("DISPATCH", " Making request on " + server + " ...");
                response = ask(requestNumber, server, service, data, DEFAULT_MAX_RETRIES);
                if (response.getHttpResponseCode() == HttpURLConnection.HTTP_OK) {
                    break;
                }
            }
        }
        else {
            BDUtils.logDebugError("DISPATCH", " Single request, mUseRetries = " + mUseRetries + ", mServers = " + mServers);
            // With one server or with retries off, only the first server is used: four passes when
            // retries are on, one when they are off.
            response = ask(requestNumber, mServers.iterator().next(), service, data,
                    mUseRetries ? MAX_RETRIES : DEFAULT_MAX_RETRIES);
        }

        // Reachable only when the server loop ran no pass, since ask returns a new response on
        // every path.
        if (response == null) {
            BdCloudComm.report(new NullPointerException("Service : " + service + ", request response is null"));
        }

        return response;
    }

    void setCommTimeout(long timeout) {
        // The narrowing cast keeps the low 32 bits, so a value above Integer.MAX_VALUE wraps. The
        // new value applies only to connections opened afterwards.
        mTimeout = (int) timeout;
    }

    private BdCloudCommResponse ask(int requestNumber, String server, String service, String data, int maxRetries) {
        String queryURL = CloudCommUtils.createServiceURL(server, service);
        HttpURLConnection conn = null;
        String errorMessage = "";

        // Stays -1 unless a pass gets a status code or hits an unknown host (-102). A later pass
        // that fails earlier keeps the old value, so the final error response carries the last
        // code seen.
        int httpCode = -1;

        BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, "making POST request (" + requestNumber + ") to: " + queryURL +
                " \n with payload: " + data);

        final int totalRetries = maxRetries;
        // Runs maxRetries + 1 passes. Every failure path continues to the next pass, and only a
        // 200 with a fully read body returns early.
        while (maxRetries >= 0){
            maxRetries--;

            // With 3 retries, the first pass logs 3 - 2 = 1.
            BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, "attempt #" + (totalRetries - maxRetries) + " for query(" + requestNumber + ")");

            // Closes the previous pass's connection so that each attempt starts on a fresh one.
            if (conn != null) {
                conn.disconnect();
            }
            conn = getConnection(queryURL);
            // getConnection returns null for a malformed URL or a failed open. The pass still
            // counts toward the retry total.
            if (conn == null) {
                errorMessage = "UNKNOWN error while getting HTTP url connection";
                continue;
            }

            conn.setDoOutput(true);
            conn.setDoInput(true);
            if (mClientID != null) {
                conn.setRequestProperty("X-Nimbus-ClientId", mClientID);
            }
            if (mNimbusUUID != null) {
                conn.setRequestProperty("X-Nimbus-UUID", mNimbusUUID);
            }
            conn.setRequestProperty("Content-type", "application/json");

            // Built again on each pass. When settings give no context, the header is left out.
            String userAgent = CloudCommUtils.buildUserAgentHeader(BdCloudCommSettings.getInstance().getContext());
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }

            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);

            //debug headers
            if (BDUtils.DEBUG) {
                Log.d(TAG,"===========Request Headers============");
                Map<String, List<String>> map = conn.getRequestProperties();
                for (String headerKey : map. keySet()){
                    List<String> headerValues = map.get(headerKey);
                    Log.d(TAG, headerKey + " : " + TextUtils.join(",", headerValues));
                }
                Log.d(TAG,"======================================");
            }

            OutputStream os;
            try {
                os = conn.getOutputStream();
                os.write(data.getBytes());
                os.close();
                // Set before getResponseCode so that, if that call throws, the continue below
                // keeps a message naming this step.
                errorMessage = "IO exception when getting HTTP response code";
            } catch (SSLHandshakeException se) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, se.toString());
                errorMessage = "ssl handshake exception";
                continue;
            }
            catch (UnknownHostException e) {
                // Lets the final error response carry -102 instead of -1 when no later pass gets a
                // status code.
                httpCode = -102;
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, e.toString());
                errorMessage = "unable to resolve host";
                continue;
            } catch (IOException ex) {
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, ex.toString());
                errorMessage = "IO exception when writing to server";
                continue;
            }

            try {
                httpCode = conn.getResponseCode();
            } catch (IOException ex) {
                continue;
            }

            InputStream in;
            byte[] in_buff = new byte[BUFF_SIZE];
            int i;

            if (httpCode == HttpURLConnection.HTTP_OK) {
                errorMessage = "IO exception when getting URL input stream";
                try{
                    in = new BufferedInputStream(conn.getInputStream());
                } catch (IOException ie) {
                    continue;
                }

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Each errorMessage set before a try block names the step that failed if the
                // following continue is taken.
                errorMessage = "IO exception while reading server response";
                try {
                    while ((i = in.read(in_buff, 0, BUFF_SIZE)) != -1) {
                        out.write(in_buff, 0, i);
                    }
                    in.close();
                    out.close();

                    if (conn != null) {
                        conn.disconnect();
                    }

                    // The bytes are decoded only after the whole stream is read, so a multi-byte
                    // UTF-8 character split across two buffer reads stays intact.
                    String strResponse = new String (out.toByteArray(), "UTF-8");

                    BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, "server answer for (" + requestNumber + "): " + strResponse);

                    // A 200 returns at once, and no further passes run.
                    return new BdCloudCommResponse(httpCode, strResponse);
                } catch (IOException e) {
                    continue;
                }
            } else {
                // If the error stream can't be read, this text remains as the error message.
                errorMessage = "error while reading http status line";
                try {
                    in = new BufferedInputStream(conn.getErrorStream());
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    //read no more than MAX_ERR_BUFF_READ bytes from the input stream
                    int nReadBytes = 0;
                    // The cap is tested after each read. For example, reads of 1000 then 500 bytes
                    // keep 1500 bytes, and the third read is dropped, so the kept text can pass
                    // 1024 bytes by up to one buffer.
                    while ((i = in.read(in_buff, 0, BUFF_SIZE)) != -1 && nReadBytes < MAX_ERR_BUFF_READ) {
                        nReadBytes += i;
                        out.write(in_buff, 0, i);
                    }
                    in.close();
                    out.close();
                    // A non-200 reply does not end the loop. Its trimmed body becomes the error
                    // message, and the next pass, if any, tries again.
                    errorMessage = new String(out.toByteArray(), "UTF-8").trim();
                } catch (IOException e) {
                    continue;
                }
            }
        }
        //arrived here after all attempts failed
        if (conn != null) {
            conn.disconnect();
        }

        //produce a response with a json stating the error that occurred
        JSONObject jsonError = new JSONObject();
        try {
            jsonError.put("error", errorMessage);
        } catch (JSONException ignored) {
        }
        // Reached only after all passes fail. The status is the last httpCode, and the body is
        // {"error": last errorMessage}.
        return new BdCloudCommResponse(httpCode, jsonError.toString());
    }

    /**
     * Uses OkHttp's OkUrlFactory when settings supply an HTTP client, and the platform URL
     * connection otherwise. A malformed URL or an IOException while opening gives null.
     */
    private HttpURLConnection getConnection(String url) {

        URL httpUrl;

        try {
            httpUrl = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }

        HttpURLConnection conn = null;
        try {
            if (mSettings.getHttpClient() != null) {
                conn = new OkUrlFactory(mSettings.getHttpClient()).open(httpUrl);
            }
            else {
                conn = (HttpURLConnection) httpUrl.openConnection();
            }
        }
        catch(IOException e) {
            return null;
        }

        return conn;
    }
}
