/*
 * Wraps three backend calls (fetch active campaigns, post interaction events, register a screen)
 * made through the shared Retrofit API. Each call blocks until its response arrives, checks the
 * success flag in the body and turns any failure into null or false. A missing body and a thrown
 * exception end up on the same fallback path.
 */
package com.ralnotec.sdk.inapp

import com.ralnotec.sdk.XenoSdk
import com.ralnotec.sdk.inapp.model.InAppEvent
import com.ralnotec.sdk.inapp.model.InAppEventsRequest
import com.ralnotec.sdk.inapp.model.InAppFetchEntry
import com.ralnotec.sdk.inapp.model.InAppFetchRequest
import com.ralnotec.sdk.inapp.model.ScreenRegistrationRequest
import com.ralnotec.sdk.logger.XenoLogger
import com.ralnotec.sdk.network.RetrofitInstance
import com.ralnotec.sdk.storage.preference.CacheManager

/**
 * Bridges the customer application with the remote Xeno in-app backend.
 *
 * All calls are blocking. Failures are logged and reported as null or false
 * instead of being thrown.
 */
internal class InAppRepository {

    private val logger: XenoLogger by lazy {
        XenoLogger.instance(
            this::class,
            isDebug = XenoSdk.instance?.config?.isDebug ?: false,
        )
    }

    /** True while the SDK holds an authenticated user's token. */
    val isSignedIn: Boolean
        get() = !CacheManager.userAuthData?.token.isNullOrEmpty()

    // ── Public methods ────────────────────────────────────────────────────────

    /**
     * Retrieves all active in-app campaigns.
     *
     * @param customerId The customer's identifier, used for logging.
     * @return [InAppFetchEntry] from the backend, or null if fetch failed.
     */
    fun fetchCampaigns(customerId: String): InAppFetchEntry? {
        return try {
            // execute() runs the request on the calling thread. Android forbids network on the
            // main thread, so callers must already be on a background thread. The fetch request is
            // built with its default values only.
            val response = RetrofitInstance.api.fetchActiveInapps(InAppFetchRequest()).execute()
            val body = response.body()
            // A null body, as from an error status or an empty response, fails this check. The
            // warning then logs a null message.
            if (body?.success == true) {
                body.data
            } else {
                logger.warning("fetchCampaigns unsuccessful customerId=$customerId: ${body?.message}")
                null
            }
        } catch (e: Exception) {
            // Catches I/O, parsing and any other exception from building or running the call, so
            // nothing propagates to the caller.
            logger.error("fetchCampaigns failed customerId=$customerId: ${e.message}")
            null
        }
    }

    /**
     * Sends a batch of in-app interaction events to the backend.
     *
     * @param request The [InAppEventsRequest] to post.
     * @return true if the backend accepted the events successfully.
     */
    fun postInAppEvents(request: InAppEventsRequest): Boolean {
        return try {
            val response = RetrofitInstance.api.postInAppEvents(request).execute()
            // A missing body and a body with success = false both give false. Callers cannot tell
            // a rejected batch from an unreadable response.
            response.body()?.success ?: false
        } catch (e: Exception) {
            logger.error("postInAppEvents failed: ${e.message}")
            false
        }
    }

    /** Callback form of [postInAppEvents] for a batch of events. */
    fun sendEventsBatch(batch: List<InAppEvent>, onResult: (Boolean) -> Unit) =
        onResult(postInAppEvents(InAppEventsRequest(batch)))

    /**
     * Sends a screen registration to the backend.
     *
     * @return true if registration succeeded.
     */
    fun registerScreen(request: ScreenRegistrationRequest): Boolean {
        return try {
            val response = RetrofitInstance.api.registerScreen(request).execute()
            // Same rule as postInAppEvents: only an explicit success = true in the body counts as
            // registered.
            response.body()?.success ?: false
        } catch (e: Exception) {
            logger.error("registerScreen failed: ${e.message}")
            false
        }
    }
}
