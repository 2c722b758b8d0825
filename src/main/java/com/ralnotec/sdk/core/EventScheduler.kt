/*
 * Sends locally stored events to the repository in batches, both on a timer and on demand. A
 * single-thread scheduled executor calls tryFlush every 10 seconds, starting 10 seconds after
 * construction. The network and background hooks also call tryFlush, which sets a volatile sending
 * flag and queues runFlush on that same thread, so flushes run one at a time. runFlush reads up to
 * 10 LOCAL_ONLY events and keeps those sharing the most frequent cmmId. It sends them as one
 * request, then deletes them on success or raises their attempt counts on failure. After shutdown,
 * later flush requests are ignored or rejected.
 */
package com.ralnotec.sdk.core

import android.app.Application

import com.ralnotec.sdk.logger.XenoLogger
import com.ralnotec.sdk.model.XenoEventsReq
import com.ralnotec.sdk.repository.CoreRepository
import com.ralnotec.sdk.storage.room.EventStatus
import com.ralnotec.sdk.storage.room.EventsDao
import com.ralnotec.sdk.storage.room.XenoDatabase
import com.ralnotec.sdk.storage.room.XenoEvent
import com.ralnotec.sdk.utils.Converter
import com.ralnotec.sdk.utils.helper.DateHelper

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

class EventScheduler(private val application: Application, private val repository: CoreRepository, private val isDebug:Boolean) {
    /**
     * Lazy, so the database is first opened inside runFlush on the executor thread rather than at
     * construction.
     */
    private val eventsDao: EventsDao by lazy { XenoDatabase.getInstance(application).eventDao() }

    private val executor = Executors.newSingleThreadScheduledExecutor()
    @Volatile
    private var isSending = false
    @Volatile
    private var isShutdown = false
    private val logger by lazy {
        XenoLogger.instance(this::class, isDebug)
    }
    private val kBatchSize: Int = 10           // batch size per request
    private val kFlushIntervalSeconds = 10L   // delay between scheduled flushes

    init {
        // With a fixed delay, each wait starts after the previous tryFlush returns, and tryFlush
        // returns as soon as the flush is queued.
        executor.scheduleWithFixedDelay(
            { tryFlush() },
            kFlushIntervalSeconds,
            kFlushIntervalSeconds,
            TimeUnit.SECONDS
        )
    }

    fun shutdown() {
        isShutdown = true
        // Cancels the periodic task and rejects new work, but a runFlush that is already queued
        // still runs.
        executor.shutdown()
        logger.info("shutdown: event flushing stopped for this engine")
    }

    /**
     * Enqueue a flush task in background unless shut down or a flush is already running.
     */
    fun tryFlush() {
        if (isShutdown) {
            logger.info("tryFlush: scheduler is shut down, ignoring")
            return
        }

        if (isSending) {
            logger.info("tryFlush: Flush already in progress, skipping this attempt")
            return
        }

        // Set before submitting, so a second caller that arrives before runFlush starts is
        // skipped.
        isSending = true
        try {
            executor.execute { runFlush() }
        } catch (e: RejectedExecutionException) {
            // Executor was shut down between check and submit
            isSending = false
            logger.info("tryFlush: executor is shut down, flush not submitted")
        }
    }

    /**
     * Called when network becomes available again.
     */
    fun onNetworkAvailable() {
        tryFlush()
    }

    /**
     * Call when the host app moves to background (optional hook).
     */
    fun onAppBackgrounded() {
        tryFlush()
    }

    /**
     * Core flush logic.
     * Loads a batch of LOCAL_ONLY events, keeps those of the most common cmmId and sends them;
     * on success the batch is deleted, on failure attempts are incremented and events that
     * already had more than 50 attempts are marked PERMANENTLY_FAILED.
     */
    private fun runFlush() {
        try {
            logger.info("tryFlush: Starting flush process")

            // Only LOCAL_ONLY rows are read, so events marked PERMANENTLY_FAILED are never retried
            // here.
            val events = eventsDao.getEvents(EventStatus.LOCAL_ONLY, kBatchSize)
            if (events.isEmpty()) {
                logger.info("tryFlush: No events to send, exiting")
                return
            }

            // Example: six events with cmmId A and four with B send only the six A events; the B
            // events wait for a later flush.
            val batch = filterEventsByDominantCmmId(events)
            if (batch.isEmpty()) {
                logger.info("tryFlush: No events after filtering by dominant cmmId, exiting")
                return
            }

            val req = buildBatchRequest(batch)
            val ok = repository.sendEvents(req)
            val eventIds = batch.map { it.id }

            if (ok) {
                logger.info("tryFlush: Successfully sent batch of ${batch.size} events")
                for (event in batch) {
                    logger.info("tryFlush: Success :: Deleting event with id ${event.id} : ${event.name} :: attempt : ${event.attempts} from local storage")
                }
                eventsDao.deleteById(eventIds)
            } else {
                logger.info("tryFlush: Failed to send batch of ${batch.size} events, marking as failed")
                for (event in batch) {
                    val updated = event.copy(
                        attempts = event.attempts + 1,
                        status = if (event.attempts > 50) EventStatus.PERMANENTLY_FAILED else EventStatus.LOCAL_ONLY
                    )
                    eventsDao.update(updated)
                    logger.info("tryFlush: Updated event with id ${updated.id} : ${updated.name} :: attempt : ${updated.attempts} to status ${updated.status}")
                }
                return
            }
        } catch (e: Exception) {
            // The exception is logged and swallowed, so the periodic task keeps its schedule
            // instead of being cancelled by an uncaught throw.
            logger.info("tryFlush: Exception during flush: ${e.message}")
        } finally {
            // Runs on every exit, including the early returns, so later tryFlush calls are not
            // blocked.
            isSending = false
        }
    }

    private fun buildBatchRequest(batch: List<XenoEvent>): XenoEventsReq {
        // Taking the first event's cmmId works because the batch was already filtered down to a
        // single cmmId.
        val metaData = mapOf("xenoCmmId" to batch.first().cmmId)
        val events = batch.map {
            mapOf(
                "event" to it.name,
                "eventTime" to DateHelper.formatMillisToIsoUTC(it.createdAt),
                "eventData" to Converter.jsonToMap(it.dataJson),
            )
        }

        return XenoEventsReq(events, metaData)
    }

    /**
     * Counts keep encounter order and maxByOrNull keeps the first maximum, so a tie goes to the
     * cmmId that appears first; an empty list gives an empty result.
     */
    private fun filterEventsByDominantCmmId(events: List<XenoEvent>): List<XenoEvent> {
        // Find the majority cmmId with single-pass counting
        val majorityCmmId = events
            .groupingBy { it.cmmId }
            .eachCount()
            .maxByOrNull { it.value }?.key

        // Filter and return in one step
        return events.filter { it.cmmId == majorityCmmId }
    }

}
