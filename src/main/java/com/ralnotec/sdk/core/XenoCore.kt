/*
 * Runs an Android analytics and push SDK engine. The constructor copies config values into the
 * shared CacheManager and restores a saved device token. setUser authenticates the SDK and then
 * the user. Device-token and permission changes push device details once a user, a token and a
 * permission value are all known. Events from captureEvent and from incoming push messages are
 * filtered, tagged with type and platform, stored in Room as LOCAL_ONLY and handed to an
 * EventScheduler to flush. User and device work runs on one Main-dispatcher scope behind one
 * mutex, so those flows never interleave. Teardown takes two calls: stopBackgroundWork halts the
 * scheduler and scope and blocks new events, then wipeTenantState clears the queue, the stored
 * profile and the static caches.
 */
package com.ralnotec.sdk.core

import android.app.Application
import android.os.Build
import androidx.room.withTransaction
import com.ralnotec.sdk.XenoImplicitEvent
import com.ralnotec.sdk.interfaces.CompletionCallback
import com.ralnotec.sdk.logger.XenoLogger
import com.ralnotec.sdk.model.SdkAuthRequest
import com.ralnotec.sdk.model.UpdateDeviceInfoRequest
import com.ralnotec.sdk.model.UserAuthRequest
import com.ralnotec.sdk.model.XenoConfig
import com.ralnotec.sdk.network.RetrofitInstance
import com.ralnotec.sdk.repository.CoreRepository
import com.ralnotec.sdk.storage.preference.CacheManager
import com.ralnotec.sdk.storage.preference.PreferenceHelper
import com.ralnotec.sdk.storage.room.EventStatus
import com.ralnotec.sdk.storage.room.EventType
import com.ralnotec.sdk.storage.room.XenoDatabase
import com.ralnotec.sdk.storage.room.XenoEvent
import com.ralnotec.sdk.utils.Converter
import com.ralnotec.sdk.utils.DeviceHelper
import com.ralnotec.sdk.utils.notification.NotificationPermissionHelper
import com.ralnotec.sdk.utils.notification.NotificationViewHelper
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The init block writes process-wide CacheManager fields, so those fields hold the values of the
 * most recently constructed instance.
 */
class XenoCore(
    val application: Application,
    var config: XenoConfig,
    val repository: CoreRepository
) {

    //region Properties
    internal val logger by lazy { XenoLogger.instance(this::class, config.isDebug) }
    /**
     * Preference key for the user's cmm profile JSON. It is written when setUser gets data back,
     * and removed when auth returns no data, by unsetUser and by wipeTenantState.
     */
    internal val cmmInfoJsonKey = "com.ralnotec.sdk.cmm_profile_key"
    /**
     * Preference key where updateDeviceToken stores the token, which the init block reads back on
     * the next construction.
     */
    private val deviceTokenKey = "com.ralnotec.sdk.device_token_key"

    // Initialized immediately to ensure DB is ready for events. The insert's transaction runs on
    // the same database as eventsDao.
    private val database = XenoDatabase.getInstance(application)
    internal val eventsDao = database.eventDao()

    // Lazy: Initialized on first use
    private val eventSchedulerDelegate = lazy {
        // Reads config.isDebug at first access, not at construction.
        EventScheduler(application, repository, config.isDebug)
    }
    /**
     * Kept apart from its delegate so stopBackgroundWork can test isInitialized and skip building
     * a scheduler only to shut it down.
     */
    internal val eventScheduler: EventScheduler by eventSchedulerDelegate

    /**
     * After stopBackgroundWork cancels this scope, coroutines launched on it never run their
     * bodies. setUser, unsetUser and device updates then do nothing and invoke no callback.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * Kotlin's Mutex is not reentrant. updateDeviceInfo launches its own coroutine, so when
     * setUser triggers it while holding the lock, the update waits until setUser releases it.
     */
    private val mutex = Mutex()

    // True after teardown; events captured from then on are dropped.
    @Volatile
    private var isTornDown = false

    /**
     * Built on first access, which the init block forces at once when it copies it into
     * CacheManager.
     */
    val sdkAuthRequest: SdkAuthRequest by lazy {
        SdkAuthRequest(config.sanitisedApiKey())
    }

    /**
     * Empty means no token yet; updateDeviceInfo makes no request while it stays empty.
     */
    var deviceToken = ""
    /**
     * Null until checkAndUpdateNotificationPermission first runs, and updateDeviceInfo skips its
     * request while it is null.
     */
    var hasNotificationPermission: Boolean? = null
    //endregion


    //<editor-fold desc="🔧 Initialization">
    init {
        // Fills CacheManager at construction, so these values are set before setUser or any event
        // runs.
        CacheManager.setPackageName(DeviceHelper.getPackageName(application))
        CacheManager.setSdkAuthRequest(this.sdkAuthRequest)
        CacheManager.isProduction = config.isProductionApiKey()
        CacheManager.isDebug = config.isDebug

        // A key shorter than four characters is reported through print, not the logger, and
        // construction carries on.
        if (config.apiKey.length < 4) {
            print("------------Invalid api key----------------")
        }


        // Restore persisted device token if available
        val savedToken = PreferenceHelper.getInstance(application)
            .getString(deviceTokenKey)
        // An empty stored value keeps the default empty token, so device updates wait for
        // updateDeviceToken.
        if (savedToken.isNotEmpty()) {
            deviceToken = savedToken
        }
    }
    //</editor-fold>

    //<editor-fold desc="SDK Function">

    private suspend fun initSDK(): Boolean {

        // Check if the request args are valid
        if (!CacheManager.hasValidSdkAuthRequestArgs()) {
            logger.error("Invalid SDK Init Arguments, please check and try again")
            return false
        }

        // Check if the session ID already exists
        if (CacheManager.sessionId.isNotEmpty()) {
            logger.error("SDK already initialized")
            return true // Already initialized, treat as success
        }

        // Reached only when no session id is cached. The advertising id is fetched and cached as
        // the unique device id before the SDK auth request goes out on IO.
        logger.info("getting ad id ${Date()}")
        val adId = DeviceHelper.getAdvertisingId(application)
        logger.info("found ad-id ${Date()} ### $adId")
        CacheManager.uniqueDeviceId = adId

        // Perform the SDK authentication
        val response = withContext(Dispatchers.IO) {
            repository.authenticateSdk(sdkAuthRequest)
        }

        // Process the response
        return if (response != null && response.success) {
            // Success needs both a non-null response and its success flag. Any other outcome
            // returns false, which makes setUser report failure.
            CacheManager.setSdkAuthData(response.data)
            true
        } else {
            val errorMessage = response?.message ?: "SDK initialization failed."
            logger.error(errorMessage)
            false
        }
    }

    //</editor-fold>

    //<editor-fold desc="Update device information">
    /**
     * Updates the device information once a user is set and the device token and
     * notification permission are known.
     * The function handles asynchronous operations using coroutines.
     */
    private fun updateDeviceInfo() {
        // Launched, not run inline, so callers return at once. A failed precondition below ends
        // the coroutine silently and gives callers no signal.
        coroutineScope.launch {
            mutex.withLock {
                // 1. Ensure user information is set before proceeding to avoid unauthorized operations.
                if (!CacheManager.hasValidUserAuthRequestArgs()) {
                    logger.error("User not authenticated, please authenticate user first and try updating device token or notification consent again")
                    return@launch
                }

                // 2. Validate that the device token is not empty before making a network request.
                if (deviceToken.isEmpty()) {
                    logger.error("Skipping device info update because Device Token is empty.")
                    return@launch
                }


                // 3. Validate that notification is permission set to true/false
                if (hasNotificationPermission == null) {
                    logger.error("Skipping device info update because Notification permission is null.")
                    return@launch
                }

                // 4. Perform network operation in IO coroutine context with no SDK init.
                withContext(Dispatchers.IO) {
                    // Null was rejected above, so true maps to opt_in and false to opt_out.
                    val notificationStatus =
                        if (hasNotificationPermission != true) "opt_out" else "opt_in"

                    // 5. Create request object with required details.
                    val request = UpdateDeviceInfoRequest(
                        deviceToken = deviceToken,
                        deviceModel = Build.MODEL,
                        manufacturer = Build.MANUFACTURER,
                        osVersion = Build.VERSION.RELEASE,
                        notificationConsent = notificationStatus
                    )

                    // 6. Execute the device update request via repository.
                    logger.info("Device Information request: $request")

                    // The result is only logged; no caller receives it.
                    val response = repository.updateDeviceInfo(request)

                    logger.info("Device Information response: ${response?.success}")
                }
            }
        }

    }

    //</editor-fold>

    //<editor-fold desc="🚀 Core SDK APIs">

    fun setUser(userInfo: UserAuthRequest, callback: CompletionCallback?) {
        logger.info("setUser called with userInfo: $userInfo")
        // Under the lock, steps run in this order: SDK auth, existing-user checks, user auth,
        // permission refresh, callback, then profile storage. The callback therefore runs before
        // the new profile is written to preferences.
        coroutineScope.launch {
            try {
                mutex.withLock {

                    // Once a session id is cached, initSDK returns true without a request, so
                    // repeated setUser calls only re-authenticate the user.
                    if (!initSDK()) {
                        val error = "Failed to initialize SDK"
                        logger.error(error)
                        callback?.onDone(false, error)
                        return@launch
                    }

                    // Check if user is already set
                    if (CacheManager.userAuthData != null) {
                        // The non-null assertion throws if no request is cached, and the catch
                        // below reports that exception.
                        val existingUser = CacheManager.userAuthReq!!
                        // Example: guest then guest returns success with no request. Guest then
                        // identified user falls through and re-authenticates, replacing the guest.
                        if (existingUser.isGuest && userInfo.isGuest) {
                            callback?.onDone(true, "User already set for guest user")
                            return@launch
                        }
                        // A different identified user requires a logout first
                        if (!existingUser.isGuest && !existingUser.isSame(userInfo)) {
                            // An identified user followed by a different one is refused. The same
                            // user again, as judged by isSame, goes on to re-authenticate.
                            callback?.onDone(false, "User already set. Logout before switching users.")
                            return@launch
                        }
                    }

                    // Stored before the network call, so it stays set even when authentication
                    // fails.
                    CacheManager.setUserAuthRequest(userInfo)

                    // A null response, or one without data, sets userAuthData to null below and
                    // drops any earlier auth data.
                    val response = withContext(Dispatchers.IO) {
                        repository.authenticateUser(userInfo)
                    }
                    logger.info("User auth response success: ${response?.success}")

                    // Save token to cache
                    CacheManager.userAuthData = response?.data

                    // Check and update notification permission
                    checkAndUpdateNotificationPermission()

                    // Success is judged only by a non-empty token in the response data, not by the
                    // success flag, and the message is always empty.
                    callback?.onDone(
                        response?.data?.token?.isNotEmpty() == true,
                        ""
                    )

                    // Persist the user's cmm profile, or drop a stale one
                    if (response?.data != null) {
                        // Stored whenever data is present, even when the token was empty and the
                        // callback reported failure.
                        PreferenceHelper.getInstance(application).set(
                            cmmInfoJsonKey, response.data.toCmmJson())
                        logger.info("cmm info saved to cache : true")
                    } else {
                        PreferenceHelper.getInstance(application).remove(cmmInfoJsonKey)
                        logger.info("cmm info saved to cache : false")
                    }

                }
            } catch (e: Exception) {
                // Any exception inside the lock ends here, including the assertion above; withLock
                // releases the mutex on the way out.
                logger.error("Error occurred while setting user: ${e.localizedMessage}")
                callback?.onDone(false, "Error: ${e.localizedMessage}")
            }
        }
    }

    //<editor-fold desc="Logging and Updating Events">
    private fun logAndSendEvents(
        eventName: String,
        eventType: EventType,
        eventData: JSONObject
    ) {
        // Engine already torn down (tenant handover) -- drop the event
        if (isTornDown) {
            // The flag is @Volatile, so a teardown on another thread is seen by this check.
            logger.info("Engine torn down (tenant handover), dropping event '$eventName'")
            return
        }

        // 1. Validate event name
        if (eventName.isEmpty()) {
            logger.info("Event name missing, ignored")
            return
        }

        // 2. Check Whitelist (Implicit Events Only)
        val whiteListedImplicitEvents = config.whiteListedImplicitEvents
        // A null whitelist means no filtering, and every implicit event passes. Manual events
        // never reach the whitelist check.
        if (eventType == EventType.IMPLICIT && whiteListedImplicitEvents != null) {
            // An empty list blocks every implicit event. A non-empty list passes only names that
            // match a XenoImplicitEvent entry contained in it.
            if (whiteListedImplicitEvents.isEmpty()) {
                logger.warning("Implicit events are disabled (empty whitelist)")
                return
            }

            // Check if the internal Enum matches the global Event string
            val internalEvent = XenoImplicitEvent.entries.find { it.eventName == eventName }
            // An implicit name with no matching enum entry is rejected whenever a whitelist is
            // set.
            if (internalEvent == null || !whiteListedImplicitEvents.contains(internalEvent)) {
                logger.warning("Implicit event '$eventName' is not whitelisted")
                return
            }
        }

        // 3. Enqueue Event
        // Run on IO because we are performing Database operations (Insert & Potential Scheduler Init)
        val coroutine = CoroutineScope(Dispatchers.IO)
        // This is a fresh IO scope for each event, separate from coroutineScope, so
        // stopBackgroundWork's cancel does not reach these inserts; the isTornDown check above
        // and the one again inside the insert's transaction (step 5) drop them, so an event whose
        // insert was still pending at teardown is not stored after wipeTenantState.
        coroutine.launch {

            // 4. Add Standard Metadata
            if (!eventData.has("event_type")) {
                // Existing event_type or platform values are kept. The JSONObject is changed in
                // place, so the caller's object, such as a message passed to onMessageReceived,
                // gains these keys. IMPLICIT becomes "implicit".
                eventData.put("event_type", eventType.name.lowercase())
            }
            if (!eventData.has("platform")) {
                eventData.put("platform", "android")
            }

            // 5. Insert into Local DB. The transaction holds the database from the isTornDown
            // check to the insert, so wipeTenantState's delete runs wholly before it (the event is
            // dropped here) or wholly after it (the event is deleted there).
            val dropped = database.withTransaction {
                val tornDown = isTornDown
                if (!tornDown) eventsDao.insert(
                    arrayOf(XenoEvent(
                        cmmId = CacheManager.customerId,
                        name = eventName,
                        dataJson = eventData.toString(),
                        eventType = eventType,
                        status = EventStatus.LOCAL_ONLY,
                        createdAt = System.currentTimeMillis()
                    ))
                )
                tornDown
            }
            if (dropped) return@launch

            // Events inserted before a user was set carry customerId 0;
            // once a customer id is known, assign it to them.
            if (CacheManager.customerId > 0) {
                // Get count of events with customer id 0 and if > 0 then update customerId
                val eventsWithNoCustomerIdCount = eventsDao.countMissingCustomerIdEvents(EventStatus.LOCAL_ONLY)

                // If there are any events with no customer id, update them with current customer id
                if (eventsWithNoCustomerIdCount > 0)
                    // This runs only when an event is logged, so rows stored before setUser keep
                    // customerId 0 until a later event arrives after a customer id is known.
                    eventsDao.updateCustomerId(CacheManager.customerId)
            }

            // 6. Trigger Scheduler
            eventScheduler.tryFlush()
        }
    }

    /**
     * Accepts a Firebase `RemoteMessage` passed as [Any]; any other class is rejected
     * with an [IllegalArgumentException].
     */
    fun onMessageReceived(remoteMessage: Any, showNotification: Boolean) {
        // Matched by qualified class name, not by type check, so no Firebase type is referenced
        // here. Any other class, including a subclass, throws.
        if (remoteMessage::class.qualifiedName == "com.google.firebase.messaging.RemoteMessage") {
            onMessageReceived(Converter.objectToRemoteMessageJson(remoteMessage), showNotification)
        } else {
            throw IllegalArgumentException("Invalid remote message class")
        }
    }

    /**
     * Called directly or through the Any overload after conversion to JSON.
     */
    fun onMessageReceived(remoteMessage: JSONObject, showNotification: Boolean) {

        // The helper works on its own copy, taken before event_type and platform are added, so
        // its notificationTitle stays out of the stored event and the two never share an object.
        NotificationViewHelper.showNotificationAndHandleDelivery(
            application.applicationContext,
            JSONObject(remoteMessage.toString()),
            showNotification
        )

        // Subject to the implicit whitelist, so a whitelist without ON_MESSAGE_RECEIVED drops this
        // event even though the notification was handled.
        logAndSendEvents(
            XenoImplicitEvent.ON_MESSAGE_RECEIVED.eventName,
            EventType.IMPLICIT,
            remoteMessage
        )

    }

    fun updateDeviceToken(fcmToken: String) {
        // An empty token is ignored and the previous token is kept.
        if (fcmToken.isEmpty()) {
            logger.error("Device Token is empty.")
            return
        }
        // Set before persisting, so the in-memory token is updated even if the preference write
        // fails.
        deviceToken = fcmToken
        // Persist token so it's available after app restarts
        PreferenceHelper.getInstance(application).set(deviceTokenKey, fcmToken)
        // With a token now set, this refreshes the permission and queues a device update, which is
        // sent only if a user is authenticated.
        checkAndUpdateNotificationPermission()
    }

    fun checkAndUpdateNotificationPermission() {

        // Always non-null after this, which lifts updateDeviceInfo's permission check.
        hasNotificationPermission = NotificationPermissionHelper.hasNotificationPermission(application.applicationContext)

        logger.info("called checkAndUpdateNotificationPermission: $hasNotificationPermission")

        // Each call queues a separate update coroutine, so repeated calls send repeated requests
        // when all preconditions hold.
        updateDeviceInfo()
    }

    fun unsetUser(callback: CompletionCallback) {
        // Checks only the SDK auth arguments, not whether a user is set, so the server call is
        // made even when no user is set.
        coroutineScope.launch {
            mutex.withLock {
                if (!CacheManager.hasValidSdkAuthRequestArgs()) {
                    logger.error("SDK not initialized, please initialize SDK first")
                    callback.onDone(false, "SDK not initialized")
                    return@launch
                }

                val unsetSuccess = withContext(Dispatchers.IO) {
                    repository.unsetUser()
                }

                // Only clear the local session once the server has logged the user out,
                // so a failed call can be retried.
                if (!unsetSuccess) {
                    val error = "unsetUser failed on the server — local session kept so it can be retried"
                    logger.error(error)
                    callback.onDone(false, error)
                    return@launch
                }

                // Clear local user data
                CacheManager.setUserAuthRequest(null)
                // Both request and auth data are cleared, so a later setUser passes the
                // existing-user checks. sessionId is not touched here, so initSDK will not
                // re-authenticate the SDK.
                CacheManager.userAuthData = null

                // Drop this user's cached cmm profile too.
                PreferenceHelper.getInstance(application).remove(cmmInfoJsonKey)

                // Runs inside the lock on the Main dispatcher, so a callback that calls setUser
                // only queues it behind this block.
                callback.onDone(true, "success")
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Teardown (tenant handover)">
    /**
     * Stops every background source of this engine (event flush scheduler + coroutines)
     * and drops any event captured afterwards.
     */
    internal fun stopBackgroundWork() {
        // Set first, so any event checked after this point is dropped before its IO coroutine is
        // created.
        isTornDown = true
        if (eventSchedulerDelegate.isInitialized()) {
            // Touching eventScheduler here cannot create a new scheduler, because the delegate is
            // already initialized.
            eventScheduler.shutdown()
        }
        // Cancels queued and running user and device coroutines, including ones waiting on the
        // mutex. The scope cannot be reused, so this instance does no more of that work.
        coroutineScope.cancel()
        logger.info("teardown: background work stopped")
    }

    /**
     * Wipes disk-backed merchant-scoped state (un-flushed event queue, the prior user's persisted
     * cmm_profile_key snapshot) plus the SDK's static CacheManager and RetrofitInstance.
     */
    internal fun wipeTenantState() {
        try {
            // Blocks the calling thread until the delete finishes. A failure is logged, and the
            // remaining wipe steps still run.
            runBlocking(Dispatchers.IO) { eventsDao.deleteAll() }
        } catch (e: Exception) {
            logger.error("teardown: failed to purge queued events: ${e.localizedMessage}")
        }
        // Removes only the profile key; the device token key stays in preferences.
        PreferenceHelper.getInstance(application).remove(cmmInfoJsonKey)
        // CacheManager and RetrofitInstance are process-wide, so these resets affect every user of
        // them, not just this instance.
        CacheManager.clear()
        RetrofitInstance.reset()
        logger.info("teardown: merchant-scoped state wiped")
    }
    //</editor-fold>

    /**
     * Captures a custom or manual event to be sent to the analytics backend.
     * The event is dropped after teardown, when its name is empty, or when it is an implicit
     * event that is not whitelisted. Otherwise its data is enriched with the event type and
     * platform and stored in the local Room database; the actual network synchronization is
     * handled asynchronously by the [EventScheduler].
     *
     * @param name The unique name of the event.
     * @param type The type of the event (e.g., IMPLICIT(SDK), MANUAL(Developer)).
     * @param eventData Optional map of custom key-value pairs associated with the event.
     *
     */
    fun captureEvent(
        name: String,
        type: EventType,
        eventData: Map<String, Any>? = null,
    ) {
        // A null map becomes an empty JSONObject. Example: captureEvent(name, EventType.IMPLICIT)
        // with an allowed name stores {"event_type":"implicit","platform":"android"}.
        val eventDataJson = if (eventData != null) {
            Converter.objectToJson(obj = eventData)
        } else {
            null
        }
        logAndSendEvents(name, type, eventDataJson ?: JSONObject())
    }

    //</editor-fold>

}
