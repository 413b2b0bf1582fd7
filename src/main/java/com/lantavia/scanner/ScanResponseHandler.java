/*
 * Receives scan status messages and turns them into calls on the Scanner and on the callbacks its
 * scan client keeps per request id. It runs on the main looper, so each callback and upload start
 * happens on the main thread whatever thread sent the message. Progress and finish messages look
 * up the callback by request_id, new results go to the upload list, and the upload trigger is
 * gated by settings and device state.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bd.android.connect.BDUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ScanResponseHandler extends Handler {

    protected Scanner mScanner;
    protected Context mContext;

    public ScanResponseHandler(Context context, Scanner scanner) {
        // Binding to the main looper rather than the creating thread's lets this be constructed on
        // threads that have no looper.
        super(Looper.getMainLooper());
        this.mScanner = scanner;
        this.mContext = context;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle msgData = msg.getData();
        int request_id;
        // 3: scan progress, 4: scan finished, 5: new entry found, 6: start upload
        switch (msg.what) {
            case 3:
                request_id = msgData.getInt("request_id");
                int action_type = msgData.getInt("action_type");
                String package_name = msgData.getString("package_analyzed");
                int progress = msgData.getInt("progress");
                BDUtils.logToFirebase(Scanner.getCrashReporter(),
                        String.format(Locale.ENGLISH, "Scan progress message for req_id %d, actionType %d, package %s, progress %d",
                                request_id, action_type, package_name, progress));
                IResponseScan currentIResponse = mScanner.getScanClient().getCallbackById(request_id);
                // A request with no registered callback gets no progress report.
                if (currentIResponse != null)
                    currentIResponse.ResponseScanInProgress(action_type, package_name, progress);
                break;
            case 4:
                request_id = msgData.getInt("request_id");
                BDUtils.logToFirebase(Scanner.getCrashReporter(),
                        String.format(Locale.ENGLISH, "Scan finish message for req_id %d", request_id));
                // Results are read from a file kept for this request id, even when no callback is
                // found.
                ArrayList<ResultInfo> results = Utils.readResultsFromFile(mContext, request_id);
                IResponseScan callback = mScanner.getScanClient().getCallbackById(request_id);
                if (callback != null) {
                    callback.ResponseScanFinished(results);
                    // The request is marked finished only after its callback has run, and only
                    // when one was registered.
                    mScanner.getScanClient().scanFinished(request_id);
                }
                break;
            case 5:
                ResultInfo newResult = (ResultInfo) msgData.getSerializable("result");
                if (newResult == null) {
                    break;
                }
                mScanner.addToUpload(newResult);
                break;
            case 6:
                // Upload starts only when getUploadStatus returns true, Wi-Fi is connected and the
                // battery is reported charged; otherwise the message has no effect.
                if (mScanner.getUploadStatus() &&
                        Utils.isWifiConnected(mContext) &&
                        Utils.isBatteryCharged(mContext)) {
                    Scanner.startUpload();
                }
                break;
            default:
                // Other message codes go to Handler's default handling.
                super.handleMessage(msg);
        }
    }
}
