/*
 * Sends issue lists and issue commands for one app to the cloud service "connect/issues_mgmt".
 * Each operation comes in a blocking form that returns a BdCloudCommResponse and a form that
 * reports through a callback. Both forms first look up the PDI for mAppId and, when there is none,
 * answer -110 without sending anything. Set, add and remove send an "issues" array in the body,
 * the per-device calls wrap a device id in "connect_destination", and the all-issues calls send no
 * body. Private helpers hold the request logic that these last two groups share.
 */
package com.bd.android.connect.issuesmgmt

import com.bd.android.connect.cloudcom.BdCloudComm
import com.bd.android.connect.cloudcom.BdCloudComm.ResponseCallback
import com.bd.android.connect.cloudcom.BdCloudCommResponse
import com.bd.android.connect.login.BdPdi

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Error codes: -106 = JSON creation failed, -110 = no PDI available for the app
class IssuesMgmt(private val mAppId: String) {

    /**
     * Builds {"issues": [...]} from generateJsonArray and sends it through the blocking request
     * with the app's PDI; the server's reply is returned as-is.
     */
    fun setIssues(issuesArray: List<Issue>): BdCloudCommResponse {
        var response: BdCloudCommResponse
        val pdi = BdPdi.getSpecificPdi(mAppId)
        if (pdi != null) {
            response = BdCloudComm().request(SERVICE, METHOD_SET_ISSUES, JSONObject().apply {
                try {
                    // apply is inline, so the return in the catch leaves setIssues itself: no
                    // request is sent and -106 is returned.
                    put("issues", generateJsonArray(issuesArray))
                } catch (e: JSONException) {
                    return BdCloudCommResponse(-106, null)
                }
            }, pdi)
        } else  //error
            response = BdCloudCommResponse(-110, null)
        return response
    }

    /**
     * Callback form of setIssues: the reply goes to callback, and so do both -106 and -110. If
     * callback is null, those failures are not reported.
     */
    fun setIssues(issuesArray: List<Issue>, callback: ResponseCallback?) {
        val pdi = BdPdi.getSpecificPdi(mAppId)
        if (pdi != null) BdCloudComm().requestAsync(SERVICE, METHOD_SET_ISSUES, JSONObject().apply {
            try {
                put("issues", generateJsonArray(issuesArray))
            } catch (e: JSONException) {
                callback?.onResponseCallback(BdCloudCommResponse(-106, null))
                return
            }
        }, pdi, callback) else callback?.onResponseCallback(BdCloudCommResponse(-110, null))
    }

    /**
     * Same flow as the blocking setIssues; only the method name sent differs.
     */
    fun addIssues(issuesArray: List<Issue>): BdCloudCommResponse {
        var response: BdCloudCommResponse
        val pdi = BdPdi.getSpecificPdi(mAppId)
        if (pdi != null) {
            response = BdCloudComm().request(SERVICE, METHOD_ADD, JSONObject().apply {
                try {
                    put("issues", generateJsonArray(issuesArray))
                } catch (e: JSONException) {
                    return BdCloudCommResponse(-106, null)
                }
            }, pdi)
        } else  //error
            response = BdCloudCommResponse(-110, null)
        return response
    }

    fun addIssues(issuesArray: List<Issue>, callback: ResponseCallback?) {
        val pdi = BdPdi.getSpecificPdi(mAppId)
        if (pdi != null) BdCloudComm().requestAsync(SERVICE, METHOD_ADD, JSONObject().apply {
            try {
                put("issues", generateJsonArray(issuesArray))
            } catch (e: JSONException) {
                callback?.onResponseCallback(BdCloudCommResponse(-106, null))
                return
            }
        }, pdi, callback) else callback?.onResponseCallback(BdCloudCommResponse(-110, null))
    }

    /**
     * Sends the ids as a plain number array, e.g. listOf(3, 7) becomes {"issues":[3,7]}, rather
     * than as full issue objects.
     */
    fun removeIssues(issuesArray: List<Int>, callback: ResponseCallback?) {
        val pdi = BdPdi.getSpecificPdi(mAppId)
        if (pdi != null) BdCloudComm().requestAsync(SERVICE, METHOD_REMOVE, JSONObject().apply {
            try {
                put("issues", JSONArray(issuesArray as Collection<*>))
            } catch (e: JSONException) {
                callback?.onResponseCallback(BdCloudCommResponse(-106, null))
                return
            }
        }, pdi, callback) else callback?.onResponseCallback(BdCloudCommResponse(-110, null))
    }

    fun removeIssues(issuesArray: List<Int>): BdCloudCommResponse {
        var response: BdCloudCommResponse
        val pdi = BdPdi.getSpecificPdi(mAppId)
        if (pdi != null) {
            response = BdCloudComm().request(SERVICE, METHOD_REMOVE, JSONObject().apply {
                try {
                    put("issues", JSONArray(issuesArray as Collection<*>))
                } catch (e: JSONException) {
                    return BdCloudCommResponse(-106, null)
                }
            }, pdi)
        } else  //error
            response = BdCloudCommResponse(-110, null)
        return response
    }

    /**
     * Sends {"connect_destination":{"device_id":deviceID}} to get_device_issues through the shared
     * helper.
     */
    @Throws(JSONException::class)
    fun getDeviceIssues(deviceID: String): BdCloudCommResponse {
        return mgmtSideDeviceIdMethod(METHOD_GET_DEVICE_ISSUES, deviceID)
    }

    @Throws(JSONException::class)
    fun getDeviceIssues(deviceID: String, callback: ResponseCallback?) {
        return mgmtSideDeviceIsMethod(METHOD_GET_DEVICE_ISSUES, deviceID, callback)
    }

    /**
     * Asks for issues across all devices with an empty body, so no payload error can occur here;
     * only -110 is possible locally.
     */
    fun getAllIssues(): BdCloudCommResponse {
        return mgmtSideAllDevicesMethod(METHOD_GET_ALL_ISSUES)
    }

    fun getAllIssues(callback: ResponseCallback?) {
        return mgmtSideAllDevicesMethod(METHOD_GET_ALL_ISSUES, callback)
    }

    /**
     * Uses the same payload shape as getDeviceIssues, but sends it to fix_device_issues.
     */
    @Throws(JSONException::class)
    fun fixDeviceIssues(deviceID: String): BdCloudCommResponse {
        return mgmtSideDeviceIdMethod(METHOD_FIX_DEVICE_ISSUES, deviceID)
    }

    @Throws(JSONException::class)
    fun fixDeviceIssues(deviceID: String, callback: ResponseCallback?) {
        return mgmtSideDeviceIsMethod(METHOD_FIX_DEVICE_ISSUES, deviceID, callback)
    }

    fun fixAllIssues(): BdCloudCommResponse {
        return mgmtSideAllDevicesMethod(METHOD_FIX_ALL_ISSUES)
    }

    fun fixAllIssues(callback: ResponseCallback?) {
        return mgmtSideAllDevicesMethod(METHOD_FIX_ALL_ISSUES, callback)
    }

    /**
     * Shared blocking path for the per-device methods. The caller supplies the method name, and
     * the device id goes inside the "connect_destination" object.
     */
    @Throws(JSONException::class)
    private fun mgmtSideDeviceIdMethod(method: String?, deviceId: String?): BdCloudCommResponse {
        var response: BdCloudCommResponse
        val pdi = BdPdi.getSpecificPdi(mAppId)
        if (pdi != null) {
            response = BdCloudComm().request(SERVICE, method, JSONObject().apply {
                // This put runs outside the try, so a JSONException from it is not turned into
                // -106. Instead it leaves the method, which is why this helper and its callers
                // declare Throws.
                val destination = JSONObject().apply { put("device_id", deviceId) }
                try {
                    put("connect_destination", destination)
                } catch (e: JSONException) {
                    return BdCloudCommResponse(-106, null)
                }
            }, pdi)
        } else  //error
            response = BdCloudCommResponse(-110, null)
        return response
    }

    @Throws(JSONException::class)
    private fun mgmtSideDeviceIsMethod(method: String?, deviceId: String?, callback: ResponseCallback?) {
        val pdi = BdPdi.getSpecificPdi(mAppId)
        if (pdi != null) BdCloudComm().requestAsync(SERVICE, method, JSONObject().apply {
            val destination = JSONObject().apply { put("device_id", deviceId) }
            try {
                // As in the blocking helper, the return leaves the whole function, so requestAsync
                // is never called after -106 has been delivered.
                put("connect_destination", destination)
            } catch (e: JSONException) {
                callback?.onResponseCallback(BdCloudCommResponse(-106, null))
                return
            }
        }, pdi, callback) else callback?.onResponseCallback(BdCloudCommResponse(-110, null))
    }

    /**
     * Passes null as the body, so the request carries only the method name and the PDI.
     */
    private fun mgmtSideAllDevicesMethod(method: String?): BdCloudCommResponse {
        val response: BdCloudCommResponse
        val pdi = BdPdi.getSpecificPdi(mAppId)
        if (pdi != null) {
            response = BdCloudComm().request(SERVICE, method, null, pdi)
        } else  //error
            response = BdCloudCommResponse(-110, null)
        return response
    }

    private fun mgmtSideAllDevicesMethod(method: String?, callback: ResponseCallback?) {
        val pdi = BdPdi.getSpecificPdi(mAppId)
        if (pdi != null) BdCloudComm().requestAsync(SERVICE, method, null, pdi, callback) else callback?.onResponseCallback(BdCloudCommResponse(-110, null))
    }

    /**
     * Copies each Issue into a JSONObject with the same keys as its SerializedName annotations.
     * For example, Issue(5, 1, 2) becomes {"issue_id":5,"fixable":1,"severity":2,"params":[]}.
     * List order is kept, and an empty list gives [].
     */
    @Throws(JSONException::class)
    private fun generateJsonArray(listIssues: List<Issue>): JSONArray {
        val array = JSONArray()
        val size = listIssues.size
        for (i in 0 until size) {
            val json = JSONObject()
            json.put("issue_id", listIssues[i].issueId)
            json.put("fixable", listIssues[i].fixable)
            json.put("severity", listIssues[i].severity)
            json.put("params", listIssues[i].params)
            array.put(json)
        }
        return array
    }

    /**
     * Endpoint names sent to BdCloudComm; every public method maps to exactly one of these method
     * strings.
     */
    companion object {
        private const val SERVICE = "connect/issues_mgmt"
        private const val METHOD_SET_ISSUES = "set_issues"
        private const val METHOD_ADD = "add"
        private const val METHOD_REMOVE = "remove"
        private const val METHOD_GET_DEVICE_ISSUES = "get_device_issues"
        private const val METHOD_GET_ALL_ISSUES = "get_all_issues"
        private const val METHOD_FIX_DEVICE_ISSUES = "fix_device_issues"
        private const val METHOD_FIX_ALL_ISSUES = "fix_all_issues"
    }
}
