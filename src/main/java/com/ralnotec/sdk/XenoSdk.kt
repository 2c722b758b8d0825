/*
 * The SDK's start. The host app calls initialize once from its Application with a XenoConfig and
 * gets the engine back as its XenoPlugin; the engine stays reachable as instance, whose config the
 * SDK's loggers and notifications read. switchMerchant retires the current engine
 * (deactivateOutgoingTenant, then teardown) and puts a new one for another merchant's config in
 * its place, taking over the count of started activities and the foreground flag; a failed
 * deactivation keeps the current engine, so the switch can be retried.
 */
package com.ralnotec.sdk

import android.app.Application
import com.ralnotec.sdk.interfaces.CompletionCallback
import com.ralnotec.sdk.interfaces.XenoPlugin
import com.ralnotec.sdk.model.XenoConfig

object XenoSdk {

    @Volatile
    internal var instance: XenoEngine? = null
        private set

    /**
     * Creates the engine on the first call; later calls return the same engine.
     */
    @Synchronized
    fun initialize(application: Application, config: XenoConfig): XenoPlugin {
        instance?.let { return it }
        XenoEngine.applicationInstance = application
        return XenoEngine(application, config).also { instance = it }
    }

    /**
     * Replaces the current engine by one for [config], reporting the outcome through [callback].
     */
    fun switchMerchant(config: XenoConfig, callback: CompletionCallback) {
        val current = instance ?: return callback.onDone(false, "SDK not initialized")
        current.deactivateOutgoingTenant(object : CompletionCallback {
            override fun onDone(success: Boolean, message: String) {
                if (!success) return callback.onDone(false, message)
                current.teardown()
                instance = XenoEngine(XenoEngine.applicationInstance, config).also {
                    it.activityCount = current.activityCount
                    it.isInFG = current.isInFG
                }
                callback.onDone(true, message)
            }
        })
    }
}
