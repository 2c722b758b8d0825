/*
 * Turns notification extras on a launch intent into a deeplink, hands it to a registered listener,
 * and reports the notification click with a background GET to the image URL, adding a
 * delivery_status=clicked query parameter. Activity callbacks drive the flow. onActivityCreated
 * stores the launcher activity's deeplink and records its payload under the activity name.
 * broadcastDeeplinkOnResumed compares the current payload with that record, so a payload already
 * seen is not delivered again. getInitialDeeplink gives the stored deeplink out once, while
 * broadcastDeeplink and dispatchDeeplink deliver straight to the listener.
 */
package com.ralnotec.sdk.utils.deeplink

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ralnotec.sdk.interfaces.XenoDeepLinkListener
import com.ralnotec.sdk.logger.XenoLogger
import com.ralnotec.sdk.model.XenoDeeplink
import com.ralnotec.sdk.utils.helper.XenoHelpers
import com.ralnotec.sdk.utils.helper.completeName
import java.net.HttpURLConnection
import java.net.URL

class DeeplinkHelper private constructor() {

    lateinit var logger: XenoLogger
    private var initialDeeplink: XenoDeeplink? = null
    private var deeplinkListener: XenoDeepLinkListener? = null
    /**
     * Maps an activity's complete name to the last payload handled for it; a null value means no
     * deeplink was found, which also counts when comparing.
     */
    private val mapOfHandling = HashMap<String, String?>()

    val initialDeeplinkValue: XenoDeeplink?
        get() = initialDeeplink

    companion object {
        /**
         * Builds a fresh helper on each call rather than a shared one; the lateinit logger is set
         * here, and every method needs it.
         */
        fun instance(isDebug: Boolean = true): DeeplinkHelper {
            return DeeplinkHelper().apply {
                logger = XenoLogger.instance(DeeplinkHelper::class, isDebug)
            }
        }
    }

    /**
     * Returns null unless the extras hold "xenoDeeplink"; a missing deeplink or payload string
     * becomes empty. The image URL is read on its own, so the click report does not depend on a
     * deeplink being present.
     */
    private fun extractDeeplink(intent: Intent, reportClick: Boolean = true): XenoDeeplink? {
        logger.info("DeeplinkHelper", "Extracting deeplink from intent: ${intent.extras}")
        var deeplink: XenoDeeplink? = null
        var imageUrl: String? = null

        val bundle: Bundle? = intent.extras

        if (bundle != null && bundle.containsKey("xenoDeeplink")) {
            val deeplinkString = bundle.getString("xenoDeeplink") ?: ""
            val payloadString = bundle.getString("xenoPayload") ?: ""
            
            deeplink = XenoDeeplink(
                deeplink = deeplinkString,
                payload = payloadString
            )
        }

        if (bundle != null && bundle.containsKey("xenoImage")) {
            imageUrl = bundle.getString("xenoImage")
        }

        logger.info("extractDeeplink", "Parsed deeplink: ${deeplink?.deeplink}")
        if (reportClick) markNotificationClicked(imageUrl)

        return deeplink
    }

    private fun markNotificationClicked(imageUrl: String?) {
        if (imageUrl.isNullOrBlank()) {
            logger.info("notification-click-update", "No image URL provided")
            return
        }

        // For example, "a/b.png" becomes "a/b.png?delivery_status=clicked" and "a/b.png?w=1"
        // becomes "a/b.png?w=1&delivery_status=clicked".
        val updatedUrl = if (imageUrl.contains("?")) {
            "$imageUrl&delivery_status=clicked"
        } else {
            "$imageUrl?delivery_status=clicked"
        }

        // The request runs on a new thread, so the network call stays off the caller's thread; any
        // failure is only logged.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                logger.info("notification-click-update", "Sending to: $updatedUrl")

                val url = URL(updatedUrl)
                connection = url.openConnection() as HttpURLConnection

                connection.requestMethod = "GET"
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                val responseCode = connection.responseCode

                logger.info("notification-click-update", "Response code: $responseCode")

                // Closes whichever stream matches the status code before the finally block
                // disconnects.
                if (responseCode in 200..299) {
                    connection.inputStream.close()
                } else {
                    connection.errorStream?.close()
                }
            } catch (e: Exception) {
                logger.error("notification-click-update", "Failed to update click status: ${e.message}")
            } finally {
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * One-shot read: the stored deeplink is cleared once returned, so a second call yields null.
     */
    fun getInitialDeeplink(): XenoDeeplink? {
        val deeplink = initialDeeplink
        if (deeplink != null) {
            initialDeeplink = null
        }
        return deeplink
    }

    fun listenDeeplink(listener: XenoDeepLinkListener?) {
        this.deeplinkListener = listener
    }

    fun onActivityCreated(activity: Activity) {
        logger.info("onActivityCreated", activity.completeName)
        if (!XenoHelpers.isLauncherActivity(activity)) {
            logger.info("onActivityCreated", "Not handling deeplink: ${activity.completeName}")
            return
        }

        val intent = activity.intent

        logger.info("DeeplinkHelper", "Intent received: ${intent.extras}, Action: ${intent.action}")

        // Extract the deeplink and store it
        initialDeeplink = extractDeeplink(intent!!)
        // Recording the payload here means the resume that follows creation finds the same payload
        // and skips it, so the deeplink is not delivered or reported twice.
        mapOfHandling[activity.completeName] = initialDeeplink?.payload

        logger.info("Stored initial deeplink: ${initialDeeplink?.deeplink}")
    }

    fun broadcastDeeplinkOnResumed(activity: Activity) {
        logger.info("broadcastDeeplinkOnResumed", activity.completeName)
        if (!XenoHelpers.isLauncherActivity(activity)) {
            logger.info("broadcastDeeplinkOnResumed", "Not handling deeplink: ${activity.completeName}")
            return
        }
        val intent = activity.intent
        // The click is reported only for a deeplink not handled before, not on every resume.
        val deeplink = extractDeeplink(intent, reportClick = false)
        val storedValue = mapOfHandling[activity.completeName]

        // Example: stored "A" and current "B" differ, so the click is reported, B is delivered and
        // "B" is stored; the next resume sees "B" again and skips. Two deeplinks with equal
        // payloads count as duplicates.
        if ((storedValue != deeplink?.payload)) {
            markNotificationClicked(intent.extras?.getString("xenoImage"))
            deeplink?.let {
                logger.info("broadcastDeeplinkOnResumed", "Deeplink received: ${it.deeplink}")
                deeplinkListener?.onDeepLinkReceived(it)
            } ?: logger.info("broadcastDeeplinkOnResumed", "Deeplink not found")
            mapOfHandling[activity.completeName] = deeplink?.payload
        } else {
            logger.info("broadcastDeeplinkOnResumed", "Skipping duplicate deeplink")
        }
    }

    fun onActivityStopped(activity: Activity) {
        logger.info("onActivityStopped", activity.completeName)
        XenoHelpers.isLauncherActivity(activity)
    }

    /**
     * Reports the click and delivers with no duplicate check against mapOfHandling.
     */
    fun broadcastDeeplink(intent: Intent) {
        val deeplink = extractDeeplink(intent)
        deeplink?.let {
            logger.info("broadcastDeeplink", "Deeplink received: ${it.deeplink}")
            deeplinkListener?.onDeepLinkReceived(it)
        }
    }

    /**
     * Delivers a deeplink that is already built, with no extraction and no click report.
     */
    fun dispatchDeeplink(deeplink: XenoDeeplink) {
        logger.info("dispatchDeeplink", "Dispatching in-app deeplink: ${deeplink.deeplink}")
        deeplinkListener?.onDeepLinkReceived(deeplink)
    }
}
