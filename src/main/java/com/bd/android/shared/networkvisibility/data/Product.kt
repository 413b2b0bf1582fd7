/*
 * Identifies one product by app ID and connect version, and toString renders it as JSON with
 * app_id and connect_version keys.
 */
package com.bd.android.shared.networkvisibility.data

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class Product(
    @SerializedName("app_id")
    val appId: String,
    @SerializedName("connect_version")
    val connectVersion: String
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
