/*
 * Groups one device with its products, and toString serializes them as nested JSON under the
 * device and products keys.
 */
package com.bd.android.shared.networkvisibility.data

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class ProductInformation(
    @SerializedName("device") val device: DeviceInfo,
    @SerializedName("products") val products: Array<Product>
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
