/*
 * Reacts to system broadcasts for the scanner: a connectivity change starts an upload when Wi-Fi
 * is connected, boot completion records a timestamp in settings, an added package is passed by
 * name to an install-scan service, and a mounted medium starts a mount-scan service.
 * registerUploadRetry registers one shared instance at runtime for the connectivity and
 * package-added actions only.
 */
package com.lantavia.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.bd.android.connect.BDUtils;

import org.joda.time.DateTimeUtils;

public class ScanReceiver extends BroadcastReceiver {

    /**
     * One shared instance, so both runtime registrations go to the same receiver object.
     */
    private static BroadcastReceiver mReceiverInstance = new ScanReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null)
            return;

        String action = intent.getAction();
        if (action == null) {
            return;
        }
        BDUtils.logDebugError(null, "ScanSDK ScanReceiver onReceive with action = " + action);
        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                if (Utils.isWifiConnected(context)) {
                    Scanner.startUpload();
                }
                break;

            case "android.intent.action.BOOT_COMPLETED":
                SettingsManager.getInstance(context).SetLastBootTimestamp(DateTimeUtils.currentTimeMillis());
                break;

            case "android.intent.action.PACKAGE_ADDED":
                if (intent.getData() == null) {
                    break;
                }
                // strip the "package:" scheme prefix
                String packageName = intent.getData().toString().substring(8);
                Intent i = new Intent(context, BDScanOnInstallService.class);
                i.setAction("scanning");
                i.putExtra("packageName", packageName);
                // Forwards whether the package replaces an installed one, false when the extra is
                // absent.
                i.putExtra(Intent.EXTRA_REPLACING, intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
                // From Android 8 a background app must use startForegroundService, and the started
                // service then has to call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, i);
                } else {
                    context.startService(i);
                }

                break;

            case "android.intent.action.MEDIA_MOUNTED":
                Intent scanAction = new Intent(context, BDScanOnMountService.class);
                scanAction.setAction("scanning");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, scanAction);
                } else {
                    context.startService(scanAction);
                }
                break;
        }
    }

    public static void registerUploadRetry(Context context) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        IntentFilter filter_package = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        // Package-added broadcasts carry a package: URI, and a filter with no data scheme would
        // not match intents that have data.
        filter_package.addDataScheme("package");
        context.registerReceiver(mReceiverInstance, filter);
        context.registerReceiver(mReceiverInstance, filter_package);
    }



}
