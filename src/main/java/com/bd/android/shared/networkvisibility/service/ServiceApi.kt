package com.bd.android.shared.networkvisibility.service

import android.net.nsd.NsdServiceInfo

/**
 * Contract for registering a network service, unregistering it, and checking its registration
 * state.
 */
interface ServiceApi {
    fun register(serviceInfo: NsdServiceInfo)
    fun unregister()
    fun isRegistered(): Boolean
}
