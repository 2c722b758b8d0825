/*
 * Connects the host app's process to the SDK. On construction it listens to activity lifecycle
 * events and to an in-process notification-click broadcast, sets up the notification channel and
 * records an app-launch event. Public calls are logged and forwarded to XenoCore, InAppManager or
 * DeeplinkHelper; set and unset of the user reach the in-app manager only after the core reports
 * success. Lifecycle callbacks count started activities to detect foreground and background, track
 * the current activity and feed screen names to in-app. teardown and deactivateOutgoingTenant
 * together retire this engine before another merchant's engine replaces it.
 */
package com.ralnotec.sdk

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ralnotec.sdk.core.XenoCore
import com.ralnotec.sdk.inapp.ActivityTracker
import com.ralnotec.sdk.inapp.InAppManager
import com.ralnotec.sdk.inapp.XenoInAppCallback
import com.ralnotec.sdk.interfaces.CompletionCallback
import com.ralnotec.sdk.interfaces.XenoDeepLinkListener
import com.ralnotec.sdk.interfaces.XenoPlugin
import com.ralnotec.sdk.logger.XenoLogger
import com.ralnotec.sdk.model.UserAuthRequest
import com.ralnotec.sdk.model.UserInfo
import com.ralnotec.sdk.model.UserLocation
import com.ralnotec.sdk.model.XenoConfig
import com.ralnotec.sdk.model.XenoDeeplink
import com.ralnotec.sdk.repository.CoreRepository
import com.ralnotec.sdk.storage.preference.CacheManager
import com.ralnotec.sdk.storage.room.EventType
import com.ralnotec.sdk.utils.constants.XenoConstants
import com.ralnotec.sdk.utils.deeplink.DeeplinkHelper
import com.ralnotec.sdk.utils.helper.RoutingHelper
import com.ralnotec.sdk.utils.helper.completeName
import com.ralnotec.sdk.utils.notification.NotificationViewHelper

import org.json.JSONObject

internal class XenoEngine(
    private val application: Application,
    override var config: XenoConfig
) : XenoPlugin, Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * No assignment appears here, so reading it before something sets it throws
         * UninitializedPropertyAccessException.
         */
        internal lateinit var applicationInstance: Application
    }

    override fun onMessageReceived(remoteMessage: JSONObject, showNotification: Boolean) {
        logger.info("called onMessageReceived: $remoteMessage")
        xenoCore.onMessageReceived(remoteMessage, showNotification)
    }

    /**
     * Overload for payloads that are not a JSONObject; both forms pass showNotification to the
     * core unchanged.
     */
    override fun onMessageReceived(remoteMessage: Any, showNotification: Boolean) {
        logger.info("called onMessageReceived: $remoteMessage")
        xenoCore.onMessageReceived(remoteMessage, showNotification)
    }

    private val coreRepository: CoreRepository by lazy {
        CoreRepository()
    }

    /**
     * Built eagerly during construction, because the init block below uses it right away. It
     * receives the config value held at that moment, so reassigning config later does not change
     * what the core holds. The lazy members below read config on first access instead.
     */
    private val xenoCore = XenoCore(
        application = application,
        config = config,
        repository = coreRepository
    )

    private val logger: XenoLogger by lazy {
        XenoLogger.instance(
            this::class, isDebug = config.isDebug
        )
    }

    internal val deeplinkHelper: DeeplinkHelper by lazy {
        DeeplinkHelper.instance(config.isDebug)
    }

    /**
     * Created on first use. Events raised by in-app content are routed back through this engine's
     * captureEvent, so they are stored as explicit events and also reach onCustomEvent. Deeplinks
     * raised by in-app content go through the same DeeplinkHelper as notification clicks.
     */
    private val inAppManager: InAppManager by lazy {
        InAppManager.getInstance(
            application = application,
            config = config
        ).also {
            it.setEventCapture { eventName, properties ->
                captureEvent(eventName, properties.mapNotNull { (k, v) -> v?.let { k to it } }.toMap())
            }
            it.setDeeplinkDispatch { deeplink ->
                deeplinkHelper.dispatchDeeplink(deeplink)
            }
        }
    }

    /**
     * Kept so the same receiver instance can be passed to unregisterReceiver in teardown.
     */
    private var localReceiver: BroadcastReceiver

    init {
        // Registered before anything else, so lifecycle events delivered after construction are
        // counted from the start.
        this.application.registerActivityLifecycleCallbacks(this)
        localReceiver = registerDeeplinkReceiverBroadcast(application)
        NotificationViewHelper.setupNotificationChannel(application)
        val baseProperties = mapOf<String, Any>(
            "platform" to "android",
            "package_name" to CacheManager.packageName
        )
        // Map addition lets keys from the initial deeplink replace the base keys. For example, a
        // deeplink map containing "platform" overrides "android" in the launch event.
        val deeplinkProperties = deeplinkHelper.initialDeeplinkValue?.toMap()

        val mergedProperties =
            if (deeplinkProperties != null) baseProperties + deeplinkProperties else baseProperties

        xenoCore.captureEvent(
            name = XenoImplicitEvent.APP_LAUNCHED.eventName,
            type = EventType.IMPLICIT,
            eventData = mergedProperties
        )
    }

    override fun setUser(
        country: String?,
        phone: String?,
        email: String?,
        name: String?,
        location: UserLocation?,
        userInfo: UserInfo?,
        callback: CompletionCallback?
    ) {
        // Logs every argument as given, including contact fields.
        logger.info("called setUser with country: $country, phone: $phone, email: $email, name: $name, location: $location, userInfo: $userInfo")
        // Empty location / user info are sent as absent
        val request = UserAuthRequest.of(
            country,
            phone,
            email,
            name,
            location?.takeUnless { it.isEmpty() },
            userInfo?.takeUnless { it.isEmpty() }
        )
        // The in-app manager is told about the new user only on success. The customer id is read
        // from the cache after the core has finished, and guest status comes from the request
        // built above. The caller's callback runs in both outcomes.
        xenoCore.setUser(request, object : CompletionCallback {
            override fun onDone(success: Boolean, message: String) {
                if (success) {
                    inAppManager.onUserSet("${CacheManager.customerId}", request.isGuest)
                }
                callback?.onDone(success, message)
            }
        })
    }

    override fun updateDeviceToken(token: String) {
        logger.info("called updateDeviceToken : $token")
        xenoCore.updateDeviceToken(token)
    }

    override fun setNotificationPermission(hasPermission: Boolean) {
        logger.info("called setNotificationPermission: $hasPermission")
        // The flag is only logged; the core re-evaluates the permission state itself.
        xenoCore.checkAndUpdateNotificationPermission()
    }

    override fun unsetUser(callback: CompletionCallback) {
        logger.info("called unsetUser")
        // Unlike setUser, the callback here is required; in-app user state is cleared only when
        // the core reports success.
        xenoCore.unsetUser(object : CompletionCallback {
            override fun onDone(success: Boolean, message: String) {
                if (success) {
                    inAppManager.onUserUnset()
                }
                callback.onDone(success, message)
            }
        })
    }

    override fun getInitialDeeplink(): XenoDeeplink? {
        logger.info("called getInitialDeeplink")
        return deeplinkHelper.getInitialDeeplink()
    }

    override fun listenDeeplink(callback: XenoDeepLinkListener) {
        logger.info("called listenDeeplink")
        deeplinkHelper.listenDeeplink(callback)
    }

    override fun ralnoTecIdentifier(): String {
        // Returned from the local cache without a network call.
        return CacheManager.uniqueDeviceId
    }

    override fun captureEvent(name: String, data: Map<String, Any>?) {
        logger.info("called captureEvent: $name, data: $data")
        // The core receives data as given, possibly null, while the in-app manager always gets a
        // map. A null data becomes an empty map there.
        xenoCore.captureEvent(name, type = EventType.EXPLICIT, eventData = data)
        inAppManager.onCustomEvent(name, data ?: emptyMap())
    }

    override fun showInApp(context: Context) {
        logger.info("called showInApp")
        inAppManager.showInApp(context)
    }

    override fun setInAppContext(contexts: Set<String>) {
        logger.info("called setInAppContext: $contexts")
        inAppManager.setContext(contexts)
    }

    override fun resetInAppContext() {
        logger.info("called resetInAppContext")
        inAppManager.resetContext()
    }

    override fun onConfigurationChanged() {
        logger.info("called onConfigurationChanged")
        inAppManager.onConfigurationChanged()
    }

    override fun setInAppCallback(callback: XenoInAppCallback) {
        logger.info("called setInAppCallback")
        inAppManager.setCallback(callback)
    }

    override fun previewInApp(context: Context, html: String, templateType: String) {
        logger.info("called previewInApp templateType=$templateType")
        inAppManager.previewInApp(context, html, templateType)
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        logger.info("onActivityCreated: ${activity.completeName}")
        // Pushed on create and popped on destroy, so RoutingHelper holds the activities that are
        // still alive; unregisterDeeplinkReceiverBroadcast relies on it being empty.
        RoutingHelper.push(activity)
        deeplinkHelper.onActivityCreated(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        logger.info("onActivityStarted: ${activity.completeName}")
        // A screen-viewed event is recorded on every start, including a return to an activity
        // already in the stack.
        xenoCore.captureEvent(
            name = XenoImplicitEvent.SCREEN_VIEWED.eventName,
            type = EventType.IMPLICIT,
            eventData = mapOf("screen_name" to activity.completeName)
        )
        // Foreground is signalled only on the transition from zero to one started activity. For
        // example, A starts (1, foreground), B starts (2), A stops (1), B stops (0, background).
        activityCount++
        if (!isInFG && activityCount == 1) {
            isInFG = true
            onAppEnteredForeground()
        }
    }

    override fun onActivityPostResumed(activity: Activity) {
        super.onActivityPostResumed(activity)
        logger.info("onActivityPostResumed: ${activity.completeName}")
    }

    override fun onActivityResumed(activity: Activity) {
        logger.info("onActivityResumed: ${activity.completeName}")
        // Becomes the current activity as soon as it is resumed; pending deeplinks are then
        // delivered to it.
        ActivityTracker.currentActivity = activity
        deeplinkHelper.broadcastDeeplinkOnResumed(activity)
        // The screen name is registered before the session start attempt, so that attempt runs
        // with this screen already recorded.
        inAppManager.registerScreenName(
            activity.completeName
        )
        inAppManager.attemptSessionStart(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        logger.info("onActivityPaused: ${activity.completeName}")
        // Clears only if the paused activity is still the current one, so it never drops a
        // reference that another activity's resume has already set.
        if (ActivityTracker.currentActivity == activity) {
            ActivityTracker.currentActivity = null
        }
    }

    override fun onActivityPostPaused(activity: Activity) {
        super.onActivityPostPaused(activity)
        logger.info("onActivityPostPaused: ${activity.completeName}")
    }

    override fun onActivityStopped(activity: Activity) {
        logger.info("onActivityStopped: ${activity.completeName}")
        deeplinkHelper.onActivityStopped(activity)
        // Mirrors the increment in onActivityStarted. Background is signalled only when the last
        // started activity stops.
        activityCount--
        if (isInFG && activityCount == 0) {
            isInFG = false
            onAppEnteredBackground()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        logger.info("onActivitySaveInstanceState: ${activity.completeName}")
    }

    override fun onActivityDestroyed(activity: Activity) {

        // Stack removal and in-app cleanup for this activity happen before the screen-closed event
        // is recorded.
        RoutingHelper.pop(activity)
        inAppManager.onActivityDestroyed(activity)

        logger.info("onActivityDestroyed: ${activity.completeName}")
        xenoCore.captureEvent(
            name = XenoImplicitEvent.SCREEN_CLOSED.eventName,
            type = EventType.IMPLICIT,
            eventData = mapOf("screen_name" to activity.completeName)
        )
    }

    /**
     * Kotlin runs property initializers in declaration order, so these two are assigned after the
     * init block above has finished. switchMerchant copies both into the engine that replaces
     * this one, since the activities already started were counted here.
     */
    internal var activityCount = 0
    internal var isInFG = false

    private fun onAppEnteredForeground() {
        logger.info("App entered foreground")
        xenoCore.captureEvent(
            name = XenoImplicitEvent.APP_FOREGROUNDED.eventName,
            type = EventType.IMPLICIT,
            eventData = null
        )
        // Called only from the zero-to-one transition in onActivityStarted, so in-app sees one
        // foreground signal per visible period.
        inAppManager.onForeground()
    }

    private fun onAppEnteredBackground() {
        logger.info("App entered background")
        xenoCore.captureEvent(
            name = XenoImplicitEvent.APP_BACKGROUNDED.eventName,
            type = EventType.IMPLICIT,
            eventData = null
        )
        inAppManager.onBackground()
    }

    private fun registerDeeplinkReceiverBroadcast(application: Application): BroadcastReceiver {
        // LocalBroadcastManager delivers only within this process, so only intents sent from
        // inside the app with this action reach the receiver.
        val filter = IntentFilter(XenoConstants.NOTIF_CLICK_ACTION)

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The click intent is handed to DeeplinkHelper, which decides how and when the
                // deeplink reaches listeners.
                deeplinkHelper.broadcastDeeplink(intent)
                logger.info("onReceive: ${intent.extras}")
            }
        }

        LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter)
        logger.info("registerDeeplinkReceiverBroadcast")

        return receiver
    }

    private fun unregisterDeeplinkReceiverBroadcast(application: Application) {
        try {
            // Unregisters only when no tracked activity remains alive; otherwise it does nothing.
            // Any exception is logged and swallowed.
            if (RoutingHelper.isEmpty()) {
                LocalBroadcastManager.getInstance(application).unregisterReceiver(localReceiver)
                application.unregisterActivityLifecycleCallbacks(this)
                logger.info("unregisterDeeplinkReceiverBroadcast && unregisterActivityLifecycleCallbacks")
            }
        } catch (e: Exception) {
            logger.error("unregisterDeeplinkReceiverBroadcast: ${e.localizedMessage}")
        }
    }

    // MARK: - Tenant Switching

    /** Deactivates the CURRENT merchant's device entry on the backend, reporting the
     *  outcome (in spirit of [unsetUser]). Does NOT touch any local state. If there is no
     *  authenticated user for the current merchant, [callback] is posted to the main thread
     *  with `(true, ...)`. */
    internal fun deactivateOutgoingTenant(callback: CompletionCallback) {
        // Both the stored request and the stored auth data must be present to count as
        // authenticated. Posting to the main looper makes the callback asynchronous in this branch
        // too, never invoked before this method returns.
        if (CacheManager.userAuthReq == null || CacheManager.userAuthData == null) {
            logger.info("no authenticated user for the current merchant — nothing to deactivate")
            Handler(Looper.getMainLooper()).post { callback.onDone(true, "no active user") }
            return
        }
        logger.info("deactivating the current merchant's device entry")
        xenoCore.unsetUser(object : CompletionCallback {
            override fun onDone(success: Boolean, message: String) {
                // Failure is logged here, and the result is still passed through unchanged.
                if (!success) logger.error("failed to deactivate the current merchant's device entry: $message")
                callback.onDone(success, message)
            }
        })
    }

    /** Releases everything this engine instance registered and wipes this merchant's tenant
     *  state, in preparation for swapping in a new merchant's engine. Does NOT deregister the
     *  device on the backend — pair it with [deactivateOutgoingTenant] for that. */
    internal fun teardown() {
        // 1. Unregister lifecycle + deeplink broadcast receivers.
        try {
            // The same instance and receiver registered in init are removed. A failure is logged,
            // and the later steps still run.
            application.unregisterActivityLifecycleCallbacks(this)
            LocalBroadcastManager.getInstance(application).unregisterReceiver(localReceiver)
            logger.info("teardown: lifecycle callbacks + deeplink receiver unregistered")
        } catch (e: Exception) {
            logger.error("teardown: failed to unregister: ${e.localizedMessage}")
        }
        // 2. Stop background workers.
        xenoCore.stopBackgroundWork()
        // 3. Reset the InAppManager singleton so a fresh
        //    `getInstance(application, config)` rebuilds it for the new tenant.
        InAppManager.reset()
        // 4. Wipe this tenant's stored state.
        xenoCore.wipeTenantState()
        // After this the engine holds no registrations; later lifecycle events no longer reach it.
        logger.info("teardown: complete")
    }

}
