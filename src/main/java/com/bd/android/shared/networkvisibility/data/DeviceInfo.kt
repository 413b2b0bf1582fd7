/*
 * Describes this Android device for JSON output, with defaults from Build and the connect device
 * ID. Hostname and model share the same default: manufacturer and model joined by a space.
 */
package com.bd.android.shared.networkvisibility.data

import android.os.Build
import com.bd.android.connect.login.ConnectLoginUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class DeviceInfo(
    @SerializedName("hostname")
    val hostname: String = Build.MANUFACTURER + " " + Build.MODEL,
    @SerializedName("model")
    val model: String = Build.MANUFACTURER + " " + Build.MODEL,
    @SerializedName("device_type")
    var type: String = "phone",
    @SerializedName("device_os")
    val os: String = "Android",
    @SerializedName("device_os_version")
    val osVersion: String = Build.VERSION.RELEASE,
    @SerializedName("device_id")
    val id: String = ConnectLoginUtils.getConnectDeviceID()
) {
    /**
     * Gson writes the keys given by the SerializedName annotations, such as device_os_version.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
