/*
 * Keeps one in-memory and on-disk copy of in-app campaigns for the current customer and refreshes
 * it from the repository on a background coroutine. Both public triggers, foreground and customer
 * change, go through a shared gate, run a fetch with optional retries when the result is empty,
 * then apply and persist it. Two volatile flags and a persisted customer id decide whether to skip
 * a fetch. The disk copy is restored at construction, so cached campaigns, formats and the global
 * delay reach the callbacks before any network call.
 */
package com.ralnotec.sdk.inapp

import android.content.Context
import androidx.core.content.edit
import com.ralnotec.sdk.XenoSdk
import com.ralnotec.sdk.inapp.model.InAppFetchEntry
import com.ralnotec.sdk.inapp.model.InAppFormats
import com.ralnotec.sdk.logger.XenoLogger
import com.google.gson.Gson
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Fetches in-app campaigns at most once per session and keeps them cached on disk.
 * New anonymous users get delayed retries when the response has no campaigns.
 */
internal class InAppCampaignSyncer(
    private val context: Context,
    private val cache: InAppCampaignCache,
    private val repository: InAppRepository,
    private val onFormatsUpdated: (InAppFormats) -> Unit,
    private val onGlobalDelayUpdated: (Long) -> Unit = {}
) {
    // One preferences file holds both the campaign JSON and the last fetched customer id, so both
    // survive process restarts.
    private val prefs = context.getSharedPreferences("xeno_inapp_cache", Context.MODE_PRIVATE)
    // SupervisorJob keeps a failed fetch coroutine from cancelling the scope, so later fetches can
    // still launch on it.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val gson = Gson()
    // Kept only so clearForLogout can cancel a running fetch.
    private var fetchJob: Job? = null

    // True from the moment a fetch task is scheduled until it completes
    @Volatile private var fetchInFlight = false
    // The customer the fetch in flight is for, and a count of started fetches, so that only the
    // latest fetch's finally block clears fetchInFlight.
    @Volatile private var fetchingCustomerId = ""
    @Volatile private var fetchGeneration = 0

    // True once ANY fetch has completed successfully for this session (including empty responses)
    @Volatile private var sessionFetchDone = false

    private val logger by lazy {
        XenoLogger.instance(this::class, XenoSdk.instance?.config?.isDebug == true)
    }

    init {
        // This has to come after prefs and gson are declared, because restoreFromDisk reads both
        // during construction and also fires the callbacks.
        restoreFromDisk()
    }

    // There is no backing field, so every read goes to preferences. An empty string means no
    // customer has been fully fetched.
    private var lastFetchedCustomerId: String
        get() = prefs.getString("last_fetched_customer_id", "") ?: ""
        set(value) = prefs.edit { putString("last_fetched_customer_id", value) }

    /**
     * Core fetch entry point. Skips when a fetch is already running or no real customer id is set.
     */
    private fun startFetch(customerId: String, allowAnonRetry: Boolean, onReady: (() -> Unit)?) {
        // A caller arriving while a fetch runs gets onReady right away, not when that fetch
        // finishes.
        if (fetchInFlight) {
            logger.info("sync skipped — a fetch is already in flight")
            onReady?.invoke()
            return
        }

        // Both "" and "0" count as no user.
        val hasRealUser = customerId.isNotEmpty() && customerId != "0"
        logger.info("sync start customerId=$customerId hasRealUser=$hasRealUser anonRetry=$allowAnonRetry")

        if (!hasRealUser) {
            logger.info("sync skipped — no authenticated user")
            onReady?.invoke()
            return
        }

        // The flag is set before launch so overlapping calls are skipped. The finally block of the
        // latest fetch clears it even on cancellation or exception, but onReady then is never
        // called.
        fetchInFlight = true
        fetchingCustomerId = customerId
        val generation = ++fetchGeneration
        fetchJob = scope.launch {
            try {
                fetchWithAnonRetry(customerId, allowAnonRetry)
                onReady?.invoke()
            }
            finally { if (generation == fetchGeneration) fetchInFlight = false }
        }
    }

    /**
     * Runs one fetch immediately. When `allowAnonRetry` is true and the response has no
     * campaigns, retries up to [ANON_RETRY_DELAYS_MS].size more times, sleeping between
     * attempts. Otherwise a single empty fetch is final.
     */
    private suspend fun fetchWithAnonRetry(customerId: String, allowAnonRetry: Boolean) {
        // The range is inclusive, so 0..3 gives four attempts, and attempts 0 to 2 index the three
        // delays.
        for (attempt in 0..ANON_RETRY_DELAYS_MS.size) {
            val entry = repository.fetchCampaigns(customerId = customerId)
            // A fetch cancelled while its request ran (logout, another customer) applies nothing.
            coroutineContext.ensureActive()
            // A null response does not set sessionFetchDone, so the next onForeground tries again.
            if (entry == null) {
                logger.warning("sync got no response — keeping existing campaigns")
                return
            }

            // An empty response also counts as done, and it replaces the cached and persisted
            // campaigns.
            sessionFetchDone = true
            applyEntry(entry)
            persistToDisk(entry)

            if (entry.campaigns.isNotEmpty()) {
                // Only a non-empty result records the id, so fetchForNewUser with the same id will
                // fetch again after an empty result.
                lastFetchedCustomerId = customerId
                logger.info("sync full populate campaigns=${entry.campaigns.size} attempt=${attempt + 1}")
                return
            }

            // With retries, the last empty attempt comes after 2s + 4s + 6s = 12s of waiting.
            if (!allowAnonRetry || attempt >= ANON_RETRY_DELAYS_MS.size) {
                logger.info("sync empty — no campaigns for customerId=$customerId")
                return
            }

            val delayMs = ANON_RETRY_DELAYS_MS[attempt]
            logger.info("sync empty for new anonymous customer — retry ${attempt + 1}/${ANON_RETRY_DELAYS_MS.size} in ${delayMs}ms")
            delay(delayMs)
        }
    }

    private fun applyEntry(entry: InAppFetchEntry) {
        cache.populate(entry.campaigns)
        // Null formats leave the previously applied formats untouched.
        entry.formats?.let(onFormatsUpdated)
        onGlobalDelayUpdated(globalDelayMs(entry))
    }

    private fun globalDelayMs(entry: InAppFetchEntry): Long {
        // Example: globalMinDelay 5 with unit "MIN" gives 300000; with unit "hours" it falls
        // through to 5000.
        val multiplier = when (entry.globalMinDelayUnit.lowercase()) {
            "ms", "milliseconds" -> 1L
            "minute", "min", "minutes" -> 60_000L
            else -> 1_000L // "second", "sec", "seconds", or anything unknown
        }
        return entry.globalMinDelay * multiplier
    }

    private fun restoreFromDisk(): Boolean {
        val json = prefs.getString("campaigns_json", null) ?: return false
        return try {
            // Gson returns null for a JSON "null" literal, which is handled as having nothing to
            // restore.
            val entry = gson.fromJson(json, InAppFetchEntry::class.java) ?: return false
            applyEntry(entry)
            logger.info("restored ${entry.campaigns.size} campaigns from disk")
            true
        } catch (e: Exception) {
            logger.error("restoreFromDisk failed: ${e.message}")
            false
        }
    }

    private fun persistToDisk(entry: InAppFetchEntry) {
        prefs.edit { putString("campaigns_json", gson.toJson(entry)) }
    }

    /**
     * Skips if this session already had a successful fetch; otherwise triggers one
     * without anonymous retries.
     */
    fun onForeground(customerId: String, onReady: (() -> Unit)? = null) {
        // Only fetchForNewUser and clearForLogout reset this flag.
        if (sessionFetchDone) {
            logger.info("sync skipped — already fetched this session")
            onReady?.invoke()
            return
        }
        startFetch(customerId, allowAnonRetry = false, onReady = onReady)
    }

    /**
     * Fetches campaigns for a customer unless they were already fetched for that id.
     * [isAnonymous] enables retries on empty responses.
     */
    fun fetchForNewUser(customerId: String, isAnonymous: Boolean = false, onReady: (() -> Unit)? = null) {
        // A matching id returns early even if this session has not fetched yet.
        if (lastFetchedCustomerId == customerId) { onReady?.invoke(); return }
        sessionFetchDone = false
        // A fetch still running for the previous customer is cancelled, so this one is not skipped.
        if (fetchInFlight && fetchingCustomerId != customerId) { fetchJob?.cancel(); fetchInFlight = false }
        startFetch(customerId, allowAnonRetry = isAnonymous, onReady = onReady)
    }

    /**
     * Full logout reset — clears campaigns, flags, and persisted cache.
     */
    fun clearForLogout() {
        fetchJob?.cancel()
        fetchJob = null
        // This is cleared here directly so a fetch can start right after logout, without waiting
        // for the cancelled job's finally block.
        fetchInFlight = false
        lastFetchedCustomerId = ""
        sessionFetchDone = false
        cache.clear()
        // Both keys are removed in a single edit.
        prefs.edit { remove("campaigns_json").remove("last_fetched_customer_id") }
    }

    companion object {
        private val ANON_RETRY_DELAYS_MS = longArrayOf(2_000, 4_000, 6_000)
    }
}
