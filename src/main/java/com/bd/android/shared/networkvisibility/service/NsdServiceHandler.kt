/*
 * Publishes one DNS-SD service through NsdManager and acts as its own RegistrationListener. Each
 * listener callback updates the registered flag and then passes it to registrationCallback. An
 * IllegalArgumentException thrown by register or unregister is reported through the same callback.
 */
package com.bd.android.shared.networkvisibility.service

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.support.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
class NsdServiceHandler(
    private val nsdManager: NsdManager,
    private val registrationCallback: (Boolean) -> Unit,
    private val logger: (tag: String, message: String) -> Unit
) : NsdManager.RegistrationListener, ServiceApi {

    /**
     * Set true only in onServiceRegistered, and set false on unregistration or when unregister
     * throws.
     */
    private var registered = false

    override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
        log("onUnregistrationFailed() info = $serviceInfo errCode = $errorCode")
    }

    override fun onServiceUnregistered(serviceInfo: NsdServiceInfo?) {
        log("onServiceUnregistered() info = $serviceInfo")
        registered = false
        registrationCallback.invoke(registered)
    }

    override fun onRegistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
        log("onRegistrationFailed() info = $serviceInfo errCode = $errorCode")
        // A failed registration leaves the flag unchanged, so the callback reports the existing
        // state.
        registrationCallback.invoke(registered)
    }

    override fun onServiceRegistered(serviceInfo: NsdServiceInfo?) {
        log("onServiceRegistered() info = $serviceInfo")
        registered = true
        registrationCallback.invoke(registered)
    }

    override fun register(serviceInfo: NsdServiceInfo) {
        try {
            // Passing this as the listener ties the handler to one registration, because
            // NsdManager rejects a listener that is already in use.
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, this)
        } catch (e: IllegalArgumentException) {
            registrationCallback.invoke(registered)
        }
    }

    override fun unregister() {
        try {
            // NsdManager throws if this listener holds no registration, and the catch treats that
            // as already unregistered.
            nsdManager.unregisterService(this)
        } catch (e: IllegalArgumentException) {
            registered = false
            registrationCallback.invoke(registered)
        }
    }

    override fun isRegistered(): Boolean {
        return registered
    }

    private fun log(msg: String) {
        logger.invoke(TAG, msg)
    }

    companion object {
        private const val TAG = "NsdServiceHandler"
    }
}
