/*
 * Declares the public SDK surface: user identity and device token setup, push message handling,
 * deep link retrieval and listening, event capture, and in-app popup control. Implementations hold
 * a mutable config. setUser and unsetUser report completion through a CompletionCallback, while
 * in-app popup events go to a XenoInAppCallback registered via setInAppCallback.
 */
package com.ralnotec.sdk.interfaces

import android.content.Context
import com.ralnotec.sdk.inapp.XenoInAppCallback
import com.ralnotec.sdk.model.UserInfo
import com.ralnotec.sdk.model.UserLocation
import com.ralnotec.sdk.model.XenoConfig
import com.ralnotec.sdk.model.XenoDeeplink
import org.json.JSONObject

interface XenoPlugin {

    var config: XenoConfig

    /**
     * Only the four contact fields lack defaults, and each of them may still be null; location,
     * userInfo and callback default to null.
     */
    fun setUser(
        country: String?,
        phone: String?,
        email: String?,
        name: String?,
        location: UserLocation? = null,
        userInfo: UserInfo? = null,
        callback: CompletionCallback? = null
    )

    fun updateDeviceToken(token: String)
    fun setNotificationPermission(hasPermission: Boolean)

    /**
     * Handle incoming push notification message.
     */
    fun onMessageReceived(remoteMessage: JSONObject, showNotification: Boolean = true)

    /**
     * Handle incoming push notification message.
     */
    fun onMessageReceived(remoteMessage: Any, showNotification: Boolean = true)
    fun unsetUser(callback: CompletionCallback)

    fun getInitialDeeplink(): XenoDeeplink?
    fun listenDeeplink(callback: XenoDeepLinkListener)
    fun ralnoTecIdentifier(): String
    fun captureEvent(name: String, data: Map<String, Any>? = null)

    // ── In-App Messaging ───────────────────────────────────────────────────

    /**
     * Programmatically trigger the in-app popup.
     */
    fun showInApp(context: Context)

    /**
     * Update the current screen context.
     */
    fun setInAppContext(contexts: Set<String>)

    /**
     * Reset the current in-app context.
     */
    fun resetInAppContext()

    /**
     * Call after a device configuration change (e.g. orientation).
     */
    fun onConfigurationChanged()

    /**
     * Register a callback to receive notifications about in-app popup events.
     */
    fun setInAppCallback(callback: XenoInAppCallback)

    /**
     * Render a popup from a raw HTML string.
     */
    fun previewInApp(context: Context, html: String, templateType: String = "MODAL")
}
