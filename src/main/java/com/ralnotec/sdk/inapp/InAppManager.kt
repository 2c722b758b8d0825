/*
 * Coordinates in-app messaging: lifecycle and user signals start campaign fetches through the
 * syncer, and once campaigns are ready and a customer id is set, trigger evaluations pick a
 * campaign that is shown at once, queued for a delay or dropped. The one manager owns the cache,
 * frequency-cap store, reporter, screen registry, pending queue and renderer, and passes formats,
 * callbacks and analytics hooks into every render. Two volatile flags gate display:
 * sessionStartPending makes ON_SESSION_START run before any ON_SCREEN_VIEWED evaluation, and
 * campaignsReady blocks evaluation until a fetch completes.
 */
package com.ralnotec.sdk.inapp

import android.app.Activity
import android.app.Application
import android.content.Context

import com.ralnotec.sdk.XenoSdk
import com.ralnotec.sdk.inapp.model.InAppCampaign
import com.ralnotec.sdk.inapp.model.InAppContent
import com.ralnotec.sdk.inapp.model.InAppDisplayControls
import com.ralnotec.sdk.inapp.model.InAppFormats
import com.ralnotec.sdk.inapp.model.InAppTrigger
import com.ralnotec.sdk.inapp.model.InAppTriggerConfig
import com.ralnotec.sdk.logger.XenoLogger
import com.ralnotec.sdk.model.XenoConfig
import com.ralnotec.sdk.model.XenoDeeplink
import com.ralnotec.sdk.storage.preference.CacheManager
import com.ralnotec.sdk.utils.notification.NotificationPermissionHelper

internal class InAppManager private constructor(
    application: Application,
    config: XenoConfig
) {
    companion object {
        /**
         * Volatile so the unlocked read in getInstance sees an instance published by another
         * thread under the lock.
         */
        @Volatile private var cachedInstance: InAppManager? = null

        /**
         * Double-checked creation: the fast path returns the existing manager without locking, so
         * the application and config passed on later calls are ignored.
         */
        fun getInstance(application: Application, config: XenoConfig): InAppManager {
            cachedInstance?.let { return it }
            return synchronized(Companion) {
                cachedInstance ?: InAppManager(application, config).also { cachedInstance = it }
            }
        }

        /**
         * Returns null when no manager exists or no callback has been set, so callers must handle
         * both cases.
         */
        fun currentCallback(): XenoInAppCallback? = cachedInstance?.inAppCallback

        /**
         * Tear down in-app state: visible overlay, pending queue, pending events, frequency caps
         * and cached campaigns. Safe to call when no manager is initialised.
         */
        fun reset() {
            // The instance is detached under the lock first, so a getInstance racing with reset
            // builds a fresh manager instead of returning the one being torn down.
            val old: InAppManager? = synchronized(Companion) {
                val o = cachedInstance
                cachedInstance = null
                o
            }
            // Teardown runs outside the lock on the detached instance only.
            if (old == null) return
            // Drop any visible overlay silently — this is a wipe, not a user-initiated dismiss.
            old.renderer.dismissSilently()
            old.pendingQueue.clearAll()
            old.reporter.clearPending()
            old.freqStore.clearAll()
            old.syncer.clearForLogout()
        }
    }

    private val repository = InAppRepository()
    private val freqStore = InAppFreqCapStore(application)
    private val cache = InAppCampaignCache()
    private val syncer: InAppCampaignSyncer
    private val evaluator: InAppTriggerEvaluator
    private val renderer = InAppRenderer()

    private val reporter = InAppEventReporter(application, repository)
    private val screenRegistry = ScreenRegistryHelper(repository)
    private val pendingQueue = InAppPendingQueue()
    /**
     * Lazy, so the debug flag is read from the SDK config on first log call, not at construction.
     */
    private val logger by lazy {
        XenoLogger.instance(
            this::class,
            XenoSdk.instance?.config?.isDebug == true
        )
    }

    /**
     * Set by the syncer after each fetch; stays null until the first fetch reports formats, and
     * the renderer receives whatever value is current at show time.
     */
    private var currentFormats: InAppFormats? = null
    private var inAppCallback: XenoInAppCallback? = null
    private var eventCapture: ((String, Map<String, Any?>) -> Unit)? = null
    private var deeplinkDispatch: ((XenoDeeplink) -> Unit)? = null
    /**
     * Screen contexts from setContext; only the first element is used as the screen name for shows
     * and queued items, and a Set gives no defined order when it has several.
     */
    private var currentContexts: Set<String> = emptySet()

    /**
     * True after foreground or user change until the session-start evaluation actually runs; while
     * true, showInApp refuses to evaluate.
     */
    @Volatile private var sessionStartPending = false
    /**
     * Cleared on user change or logout and set again only by a fetch-complete callback, so
     * evaluations never run on another user's campaigns.
     */
    @Volatile private var campaignsReady = false

    init {
        // The syncer reports fetched formats and the global delay back to the manager.
        syncer = InAppCampaignSyncer(
            application,
            cache,
            repository,
            { currentFormats = it },
            { freqStore.globalDelayMs = it }
        )
        evaluator = InAppTriggerEvaluator(cache, freqStore)
    }

    /**
     * A customer id that is empty or "0" as text counts as no user; for example an id of 42 gives
     * "42" and passes, while 0 gives "0" and fails.
     */
    private fun isUserReady(): Boolean {
        val id = CacheManager.customerId.toString()
        return id.isNotEmpty() && id != "0"
    }

    /**
     * Shared by session-start and custom-event paths; Deferred results are queued with the
     * remaining delay and shown later through showCampaignQueued with the screen context captured
     * now, and results other than Ready, Deferred and NoMatch are ignored.
     */
    private fun handleResult(result: EvalResult, activity: Activity, isCustomEvent: Boolean) {
        when (result) {
            is EvalResult.Ready -> {
                logger.info("eval Ready campaignId=${result.campaign.campaignId}")
                showCampaign(activity, result.campaign)
            }
            is EvalResult.Deferred -> {
                logger.info("eval Deferred campaignId=${result.campaign.campaignId} remainingMs=${result.remainingMs}")
                pendingQueue.enqueue(
                    campaign = result.campaign,
                    activity = activity,
                    screenName = currentContexts.firstOrNull(),
                    isCustomEvent = isCustomEvent,
                    delayMs = result.remainingMs,
                    onReady = { c, a, s -> showCampaignQueued(a, c, s) }
                )
            }
            EvalResult.NoMatch -> logger.info("eval NoMatch — no eligible campaign")
            else -> Unit
        }
    }

    private fun showCampaign(activity: Activity, campaign: InAppCampaign) {
        showCampaignQueued(activity, campaign, currentContexts.firstOrNull())
    }

    /**
     * A PUSH_PRIMER campaign is dropped when notification permission is already granted, since its
     * action would have nothing to ask for; every other campaign goes to the renderer with the
     * current formats, callbacks and customer id.
     */
    private fun showCampaignQueued(activity: Activity, campaign: InAppCampaign, screenName: String?) {
        if (campaign.content.ctaAction == "PUSH_PRIMER" && NotificationPermissionHelper.hasNotificationPermission(activity)) {
            logger.info("showCampaign skipped — PUSH_PRIMER but permission already granted, campaignId=${campaign.campaignId}")
            return
        }
        logger.info("showCampaign campaignId=${campaign.campaignId} template=${campaign.content.templateType} screen=$screenName")
        renderer.show(
            activity = activity,
            campaign = campaign,
            formats = currentFormats,
            screenName = screenName,
            reporter = reporter,
            freqStore = freqStore,
            callback = inAppCallback,
            customerId = CacheManager.customerId.toString(),
            merchantId = "",
            eventCapture = eventCapture,
            deeplinkDispatch = deeplinkDispatch
        )
    }

    /**
     * Only stores the callback; a render picks up whichever callback is set at that moment.
     */
    fun setCallback(callback: XenoInAppCallback) { inAppCallback = callback }

    /** Sets the receiver for in-app interaction analytics events. */
    fun setEventCapture(capture: (String, Map<String, Any?>) -> Unit) { eventCapture = capture }

    /** Sets the handler that dispatches a tapped Xeno deeplink. */
    fun setDeeplinkDispatch(dispatch: (XenoDeeplink) -> Unit) { deeplinkDispatch = dispatch }

    /**
     * Marks a new session, resets the screen registry, and starts the foreground fetch whose
     * completion sets campaignsReady and tries session start on the current activity if one
     * exists.
     */
    fun onForeground() {
        val customerId = CacheManager.customerId.toString()
        logger.info("onForeground customerId=$customerId")
        sessionStartPending = true
        screenRegistry.resetSession()
        syncer.onForeground(customerId) {
            campaignsReady = true
            val activity = ActivityTracker.currentActivity ?: return@onForeground
            attemptSessionStart(activity)
        }
        // Pending events are flushed right away and do not wait for the fetch.
        reporter.flushPending()
    }

    fun onBackground() {
        logger.info("onBackground flushing pending events + screen registry")
        reporter.flushPending()
        screenRegistry.flush()
    }

    /**
     * Unlike onForeground, this clears campaignsReady and any queued campaign first, so no
     * evaluation can use the previous user's cache until the new fetch completes.
     */
    fun onUserSet(customerId: String, isAnonymous: Boolean = false) {
        logger.info("onUserSet customerId=$customerId isAnonymous=$isAnonymous")
        sessionStartPending = true
        campaignsReady = false
        pendingQueue.clearAll()
        syncer.fetchForNewUser(customerId, isAnonymous) {
            campaignsReady = true
            val activity = ActivityTracker.currentActivity ?: return@fetchForNewUser
            attemptSessionStart(activity)
        }
    }

    /**
     * Flushes before clearing so events recorded for the outgoing user are sent before the syncer
     * drops its state; the visible overlay is dismissed without a user-dismiss path.
     */
    fun onUserUnset() {
        logger.info("onUserUnset clearing in-app state")
        reporter.flushPending()
        syncer.clearForLogout()
        pendingQueue.clearAll()
        currentContexts = emptySet()
        sessionStartPending = false
        campaignsReady = false
        renderer.dismissSilently()
    }

    /**
     * Drops queued shows tied to this activity so a delayed campaign is not rendered on a
     * destroyed activity.
     */
    fun onActivityDestroyed(activity: Activity) {
        pendingQueue.clearForActivity(activity)
    }

    /**
     * Also called from the fetch callbacks; it returns early, keeping the pending flag, until the
     * user is set, campaigns are ready and nothing is showing, so a later call can still run the
     * session-start evaluation.
     */
    fun attemptSessionStart(activity: Activity) {
        if (!sessionStartPending) return
        if (!isUserReady()) {
            logger.info("session-start deferred — waiting for setUser (customerId not ready)")
            return
        }
        if (!campaignsReady) {
            logger.info("session-start deferred — waiting for campaign fetch")
            return
        }
        if (renderer.isShowing()) {
            logger.info("session-start skipped — in-app already showing")
            return
        }
        // The flag is cleared before evaluating, so session start runs at most once per foreground
        // or user change even when evaluation finds no match.
        sessionStartPending = false
        logger.info("session-start evaluating ON_SESSION_START contexts=$currentContexts")
        handleResult(evaluator.evaluate("ON_SESSION_START", currentContexts), activity, isCustomEvent = false)
    }

    /**
     * Runs the trigger evaluator with trigger="ON_CUSTOM_EVENT" + eventName and the
     * caller-supplied attributes — without the gate that `showInApp()` requires
     * (sessionStartPending must be false).
     *
     * Still bails when:
     *   - the user isn't authenticated yet
     *   - campaigns haven't been fetched yet
     *   - an in-app modal is already on screen
     *   - there is no current activity
     */
    fun onCustomEvent(name: String, attrs: Map<String, Any?>) {
        // No activity argument, so the current tracked activity is used, and the result goes
        // through handleResult with isCustomEvent set for the queue.
        if (!isUserReady() || !campaignsReady) {
            logger.info("onCustomEvent '$name' skipped — user/campaigns not ready")
            return
        }
        if (renderer.isShowing()) {
            logger.info("onCustomEvent '$name' skipped — in-app already showing")
            return
        }
        val activity = ActivityTracker.currentActivity
        if (activity == null) {
            logger.warning("onCustomEvent '$name' skipped — no current activity")
            return
        }
        logger.info("onCustomEvent '$name' evaluating attrs=$attrs")
        handleResult(
            evaluator.evaluate(
                type = "ON_CUSTOM_EVENT",
                contexts = currentContexts,
                eventName = name,
                attrs = attrs
            ),
            activity,
            isCustomEvent = true
        )
    }

    /**
     * The context must itself be an Activity; an application context is rejected.
     */
    fun showInApp(context: Context) {
        val activity = context as? Activity ?: run {
            logger.warning("showInApp skipped — context is not an Activity")
            return
        }
        if (!isUserReady() || !campaignsReady) {
            logger.info("showInApp skipped — user/campaigns not ready")
            return
        }
        // Blocking while sessionStartPending is true keeps a screen-view campaign from showing
        // before the session-start campaign has had its turn.
        if (sessionStartPending || renderer.isShowing()) {
            logger.info("showInApp skipped — sessionStartPending=$sessionStartPending showing=${renderer.isShowing()}")
            return
        }
        logger.info("showInApp evaluating ON_SCREEN_VIEWED contexts=$currentContexts")
        // Same Ready and Deferred handling as handleResult, but inline and with isCustomEvent
        // false.
        when (val r = evaluator.evaluate("ON_SCREEN_VIEWED", currentContexts)) {
            is EvalResult.Ready -> showCampaign(activity, r.campaign)
            is EvalResult.Deferred -> pendingQueue.enqueue(
                campaign = r.campaign,
                activity = activity,
                screenName = currentContexts.firstOrNull(),
                isCustomEvent = false,
                delayMs = r.remainingMs,
                onReady = { c, a, s -> showCampaignQueued(a, c, s) }
            )
            EvalResult.NoMatch -> Unit
            else -> Unit
        }
    }

    /**
     * Replaces the whole context set rather than merging, and registers every name with the screen
     * registry for later flushing.
     */
    fun setContext(contexts: Set<String>) {
        currentContexts = contexts
        for (ctx in contexts) screenRegistry.register(ctx)
    }

    /** Registers a screen name with the registry. */
    fun registerScreenName(name: String) {
        screenRegistry.register(name)
    }

    /**
     * Only later evaluations see the empty set.
     */
    fun resetContext() {
        currentContexts = emptySet()
        // Visible overlays and the pending queue are left untouched.
    }

    /**
     * Forwards to the renderer so a visible overlay can respond to the configuration change.
     */
    fun onConfigurationChanged() {
        renderer.onConfigurationChanged()
    }

    /**
     * Render an HTML snippet directly as a preview campaign, bypassing the trigger evaluator
     * and the campaign cache.
     */
    fun previewInApp(context: Context, html: String, templateType: String) {
        val activity = context as? Activity ?: run {
            logger.warning("previewInApp skipped — context is not an Activity")
            return
        }
        // A synthetic campaign with a fixed preview id and a zero-second session-start trigger,
        // built only so the renderer has a campaign to show; nothing is queued or checked against
        // frequency caps here, and the renderer is told it is a preview.
        val preview = InAppCampaign(
            campaignId = "__xeno_preview__",
            trigger = InAppTrigger(trigger = "on_session_start", config = InAppTriggerConfig(delay = 0)),
            content = InAppContent(templateType = templateType, html = html),
            displayControls = InAppDisplayControls(priority = "high")
        )
        logger.info("previewInApp — rendering templateType=$templateType")
        renderer.show(
            activity = activity,
            campaign = preview,
            formats = currentFormats,
            screenName = null,
            reporter = reporter,
            freqStore = freqStore,
            callback = inAppCallback,
            customerId = CacheManager.customerId.toString(),
            merchantId = "",
            eventCapture = eventCapture,
            deeplinkDispatch = deeplinkDispatch,
            isPreview = true
        )
    }
}
