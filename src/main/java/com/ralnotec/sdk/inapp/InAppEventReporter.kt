/*
 * Queues in-app delivery receipts (impression, clicked, dismissed), keeps a JSON copy of the queue
 * in SharedPreferences and sends it to the repository in batches. Callers enqueue through the
 * public methods, while persisting and flushing run as tasks on one single-thread scheduled
 * executor that also flushes on a fixed delay. The queue is only touched inside
 * synchronized(queue). The volatile isSending flag lets one flush run at a time: tryFlush sets it,
 * and every exit of flushWhenSafe or its send callback clears it, unless the callback hands it on
 * to a follow-up flush. clearPending stops the executor, after which new tasks are dropped.
 */
package com.ralnotec.sdk.inapp

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.ralnotec.sdk.XenoSdk
import com.ralnotec.sdk.inapp.model.InAppCampaign
import com.ralnotec.sdk.inapp.model.InAppEvent
import com.ralnotec.sdk.logger.XenoLogger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Reports in-app campaign delivery events.
 *
 * Each impression / click / dismiss is queued locally and flushed every
 * [FLUSH_INTERVAL_SEC] seconds and whenever a new event is queued.
 * Survives app kills via SharedPreferences.
 */
internal class InAppEventReporter(
    context: Context,
    private val repository: InAppRepository
) {
    // Holds the persisted event queue under "events_queue"
    private val prefs: SharedPreferences =
        context.getSharedPreferences("xeno_inapp_events", Context.MODE_PRIVATE)

    /**
     * The queue is ordered oldest first. It is guarded by its own monitor because it is read and
     * written from caller threads, the executor thread and the send callback.
     */
    private val queue = mutableListOf<InAppEvent>()
    private val gson = Gson()
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val logger by lazy { XenoLogger.instance(this::class, XenoSdk.instance?.config?.isDebug == true) }

    @Volatile private var isSending = false

    private companion object {
        const val BATCH_SIZE        = 20
        const val FLUSH_INTERVAL_SEC = 10L
    }

    /**
     * The queue is restored before the schedule starts, so the first periodic flush sees events
     * saved by an earlier process.
     */
    init {
        restoreQueue()
        // With a fixed delay, each run starts 10 seconds after the previous one ends, and the
        // first run starts 10 seconds after construction.
        executor.scheduleWithFixedDelay(
            { tryFlush() },
            FLUSH_INTERVAL_SEC, FLUSH_INTERVAL_SEC, TimeUnit.SECONDS
        )
    }

    // ── Public API ────────────────────────────────────────────────────────

    /**
     * Queue a delivery status as a batch event for a campaign.
     *
     * Returns silently (and logs) if the campaign has no [communicationLogId]
     * — such campaigns are simply not tracked.
     */
    public fun queueImpression(
        campaign: InAppCampaign,
        screenName: String?,
        customerId: String,
        merchantId: String
    ) = enqueueDlr(campaign, "impression")

    public fun queueClick(
        campaign: InAppCampaign,
        customerId: String,
        merchantId: String
    ) = enqueueDlr(campaign, "clicked")

    public fun queueDismiss(
        campaign: InAppCampaign,
        reason: String,
        customerId: String,
        merchantId: String
    ) = enqueueDlr(campaign, "dismissed")

    /** Build a DLR entry from the campaign's communicationLogId + enqueue. */
    private fun enqueueDlr(campaign: InAppCampaign, status: String) {
        // Only campaigns with a communicationLogId produce an event, and the status string is sent
        // as ecomDeliveryStatus.
        val logId = campaign.communicationLogId
        if (logId == null) {
            logger.warning(
                "skip DLR '$status' — campaign ${campaign.campaignId} has no communicationLogId"
            )
            return
        }
        enqueue(
            InAppEvent(
                communicationLogId  = logId,
                ecomDeliveryStatus  = status
            )
        )
    }

    public fun flushPending() = tryFlush()

    /**
     * Wipes the in-memory queue and the stored copy, then shuts the executor down. Later enqueue
     * calls still add to memory, but submit rejects their persist and flush tasks.
     */
    public fun clearPending() {
        synchronized(queue) { queue.clear() }
        prefs.edit { remove("events_queue") }
        executor.shutdown()
        logger.info("cleared pending in-app DLR queue and stopped the reporter")
    }

    // ── Internal ──────────────────────────────────────────────────────────

    private fun enqueue(event: InAppEvent) {
        // The event is added to memory before the persist task is submitted, so the snapshot that
        // task takes includes it.
        synchronized(queue) { queue.add(event) }
        logger.info("queued DLR ${event.ecomDeliveryStatus} communicationLogId=${event.communicationLogId}")
        submit { persist() }
        tryFlush()
    }

    private fun tryFlush() {
        // A skipped request is picked up by the periodic schedule or by the follow-up flush that a
        // successful send submits.
        if (isSending) {
            logger.info("tryFlush skipped — flush already in progress")
            return
        }
        isSending = true
        submit { flushWhenSafe() }
    }

    private fun flushWhenSafe() {
        // Being signed out or under merge quarantine defers the flush without touching the queue.
        // Each early return clears isSending so the next tryFlush can run.
        if (!repository.isSignedIn) {
            logger.info("flush deferred — user not signed in")
            isSending = false
            return
        }

        if (MergeQuarantine.isQuarantined) {
            logger.info("flush deferred — merge quarantine active")
            isSending = false
            return
        }

        // take copies up to 20 head events and leaves them in the queue until the send succeeds.
        val batch = synchronized(queue) { queue.take(BATCH_SIZE) }
        if (batch.isEmpty()) {
            isSending = false
            return
        }

        repository.sendEventsBatch(batch) { success ->
            if (success) {
                // Guard against an empty-queue state to avoid crashing the
                // executor thread. Log and bail if the queue is empty. Otherwise the sent batch
                // leaves the queue, so no event is sent twice.
                val currentHead = synchronized(queue) { queue.firstOrNull() }
                if (currentHead == null) {
                    logger.warning("synchronized queue was empty during post-flush dequeue")
                    isSending = false
                    return@sendEventsBatch
                }
                synchronized(queue) {
                    batch.forEach { sent -> queue.removeAll { it === sent } }
                }
                // The removal is persisted, and while events remain a new flush is submitted
                // directly, without going through tryFlush; isSending stays set for it, and its
                // exits clear it.
                submit { persist() }
                if (synchronized(queue) { queue.isNotEmpty() }) submit { flushWhenSafe() } else isSending = false
            } else {
                // Leave queue intact for the next flush
                isSending = false
            }
        }
    }

    /**
     * Serializes a copy taken under the lock, so the SharedPreferences write happens without
     * holding it.
     */
    private fun persist() {
        val snapshot = synchronized(queue) { queue.toList() }
        prefs.edit { putString("events_queue", gson.toJson(snapshot)) }
    }

    /**
     * Unreadable JSON is logged and ignored, leaving the queue empty. The stored string stays
     * until the next persist overwrites it.
     */
    private fun restoreQueue() {
        val json = prefs.getString("events_queue", null) ?: return
        try {
            val type = object : TypeToken<List<InAppEvent>>() {}.type
            val events: List<InAppEvent> = gson.fromJson(json, type) ?: return
            synchronized(queue) { queue.addAll(events) }
            logger.info("restored ${events.size} queued in-app events from disk")
        } catch (e: Exception) {
            logger.warning("restoreQueue discarding corrupt data: ${e.message}")
        }
    }

    /**
     * After shutdown the executor rejects tasks, and isSending is reset so a rejected flush does
     * not leave the flag stuck.
     */
    private fun submit(task: () -> Unit) {
        try { executor.execute(task) }
        catch (e: RejectedExecutionException) {
            isSending = false
            logger.info("reporter is shut down — task dropped")
        }
    }

    private fun isoNow(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }
}
