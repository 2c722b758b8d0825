/*
 * Batches screen names and sends them in one bulk registration call, running on a single scheduled
 * executor instead of the caller's thread. register adds new names to a queue and restarts a 5 s
 * debounce. The 30 s fixed-delay task and flush() also run doFlush. doFlush moves queued names
 * into the registered set before sending, and requeue moves them back if the send fails. The
 * queue, the registered set and the debounce task are guarded by lock, while isSending marks a
 * send in progress.
 */
package com.ralnotec.sdk.inapp

import com.ralnotec.sdk.XenoSdk
import com.ralnotec.sdk.inapp.model.ScreenRegistrationRequest
import com.ralnotec.sdk.logger.XenoLogger
import com.ralnotec.sdk.storage.preference.CacheManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Collects screen names and bulk-registers them through the repository.
 *
 *   - A periodic + debounced flush sends all queued screens in one bulk request.
 *   - Already-registered screens are tracked to avoid duplicates.
 */
internal class ScreenRegistryHelper(
    private val repository: InAppRepository
) {
    private val logger by lazy {
        val sdk = XenoSdk.instance
        val isDebug = sdk?.config?.isDebug == true
        XenoLogger.instance(this::class, isDebug)
    }

    /**
     * LinkedHashSet keeps insertion order, so the bulk request lists screens in the order they
     * were first queued.
     */
    private val queue      = LinkedHashSet<String>()
    private val registered = mutableSetOf<String>()
    private val lock       = Any()

    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var debounceTask: ScheduledFuture<*>? = null
    @Volatile private var isSending = false

    init {
        // Repeat flush every 30 s
        executor.scheduleWithFixedDelay({ doFlush() }, FLUSH_INTERVAL_SEC, FLUSH_INTERVAL_SEC, TimeUnit.SECONDS)
    }

    /** Queue a screen for registration. */
    fun register(screenName: String) {
        if (screenName.isBlank()) return
        val shouldSchedule = synchronized(lock) {
            // A name that is already sent or waiting is dropped without rescheduling, so a
            // duplicate does not push the debounce back.
            if (registered.contains(screenName) || queue.contains(screenName)) return@synchronized false
            queue.add(screenName)
            true
        }
        if (shouldSchedule) scheduleDebouncedFlush()
    }

    /** Flush immediately on the executor unless a send is already in progress. */
    fun flush() {
        if (isSending) return
        executor.execute { doFlush() }
    }

    /** Clear queued and registered screens and cancel a pending debounced flush. */
    fun resetSession() {
        synchronized(lock) {
            debounceTask?.cancel(false)
            queue.clear()
            registered.clear()
        }
    }

    // --- Private ---

    private fun scheduleDebouncedFlush() {
        synchronized(lock) {
            // Cancelling the previous task means a burst of registrations sends once, 5 s after
            // the last new name. cancel(false) lets a flush that has already started finish.
            debounceTask?.cancel(false)
            debounceTask = executor.schedule({ doFlush() }, FLUSH_DEBOUNCE_SEC, TimeUnit.SECONDS)
        }
    }

    private fun doFlush() {
        if (isSending) return
        // Without a merchant token the queue is left intact, and the next debounce or 30 s
        // periodic run tries again.
        if (CacheManager.sdkAuthData?.merchantToken.isNullOrEmpty()) {
            logger.info("screen flush deferred — merchantToken not ready")
            return
        }

        val screens = synchronized(lock) {
            if (queue.isEmpty()) return
            isSending = true
            val list = queue.toList()
            // Names count as registered as soon as they leave the queue, so register ignores them
            // while the network call is in progress.
            registered.addAll(queue)
            queue.clear()
            list
        }

        logger.info("flushing ${screens.size} screen(s): $screens")

        try {
            val ok = repository.registerScreen(ScreenRegistrationRequest(screens))
            if (!ok) requeue(screens, "register returned false")
        } catch (e: Exception) {
            requeue(screens, e.message ?: "unknown error")
        } finally {
            // finally clears the flag even when registerScreen throws, so later flushes are not
            // blocked.
            isSending = false
        }
    }

    private fun requeue(screens: List<String>, reason: String) {
        synchronized(lock) {
            // Removing the names from registered makes them count as queued again, and the next
            // periodic or debounced flush retries them.
            registered.removeAll(screens.toSet())
            queue.addAll(screens)
        }
        logger.warning("screen bulk register failed ($reason) — re-queued ${screens.size} screen(s)")
    }

    private companion object {
        const val FLUSH_DEBOUNCE_SEC = 5L
        const val FLUSH_INTERVAL_SEC = 30L
    }
}
