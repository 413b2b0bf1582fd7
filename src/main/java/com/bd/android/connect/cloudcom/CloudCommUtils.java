package com.bd.android.connect.cloudcom;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bd.android.connect.BDUtils;

/**
 * Internal utility class
 */
class CloudCommUtils {

    private static final String TAG = CloudCommUtils.class.getSimpleName();

    /**
     * Appends the service path to the base url, with a single "/" between them and no trailing "/".
     *
     * @param base - string format of base url
     * @param service - string with service action e.g. "cc/api"
     * @return the base url when service is null or empty, the combined url otherwise
     */

    static String createServiceURL(String base, String service){

        if (service == null || service.isEmpty()){
            return base;
        }

        if (base.endsWith("/")){
            if (service.startsWith("/")){
                service = service.substring(1);
            }
            service = base + service;
        } else {
            if (!service.startsWith("/")){
                service = "/" + service;
            }
            service = base + service;
        }

        if (service.endsWith("/")){
            service = service.substring(0, service.length() - 1);
        }

        return service;
    }

    static String buildRetrofitBaseURL(String mServerUrl) {
        StringBuilder serverUrl = new StringBuilder(mServerUrl);

        if (!mServerUrl.endsWith("/")) {
            serverUrl.append("/");
        }

        return serverUrl.toString();
    }

    /**
     * Format: "pkg/versionName (Android release; model/buildId)". Returns null without a context,
     * and the caller then sends no User-Agent header.
     */
    static String buildUserAgentHeader(Context context) {
        if (context == null) {
            return null;
        }
        String packageName = context.getPackageName();

        String packageVersion;
        try {
            packageVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            BDUtils.logDebugError(TAG, e.toString());
            // Used when the package info cannot be found.
            packageVersion = "1.0_" + "default_version";
        }

        String osVersion = "Android " + Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;
        String deviceBuildId = Build.ID;

        return packageName + "/" + packageVersion + " (" + osVersion + "; " + deviceModel + "/" + deviceBuildId + ")";
    }
}
