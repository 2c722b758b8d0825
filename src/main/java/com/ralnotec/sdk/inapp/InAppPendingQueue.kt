/*
 * Holds at most one in-app campaign on a main-thread timer and hands it to a caller-supplied
 * callback once the delay runs out. Each call to enqueue either drops the new arrival or cancels
 * the current timer, stores a fresh Entry and posts a new runnable. The fields pending and
 * scheduled are shared by enqueue, the runnable and cancel. When the timer fires, the runnable
 * takes the stored entry, empties both fields and shows the campaign only if its activity is still
 * usable. clearForActivity and clearAll go through the same cancel path.
 */
package com.ralnotec.sdk.inapp

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ralnotec.sdk.XenoSdk
import com.ralnotec.sdk.inapp.model.InAppCampaign
import com.ralnotec.sdk.logger.XenoLogger

/**
 * Holds at most one pending in-app campaign waiting for a delay tick.
 *
 * If a new campaign arrives while one is waiting, the winner is determined by
 * campaign ordering (higher wins). Ties favour custom-event entries over
 * non-custom-event entries. After the delay elapses, [enqueue]'s callback is
 * invoked if the activity is still alive.
 *
 * The delay runs on a handler bound to the main looper.
 */
internal class InAppPendingQueue {

    /**
     * Built on first use, so the debug flag comes from the SDK config as it is at the first log
     * call. It falls back to false when the SDK or its config is absent.
     */
    private val logger: XenoLogger by lazy {
        XenoLogger.instance(
            this::class,
            isDebug = XenoSdk.instance?.config?.isDebug ?: false,
        )
    }

    data class Entry(
        val campaign: InAppCampaign,
        val activity: Activity,
        val screenName: String?,
        val isCustomEvent: Boolean,
    )

    /**
     * pending and scheduled are set together in enqueue and cleared together by cancel or by the
     * runnable. A non-null scheduled therefore always has a matching pending entry.
     */
    private var pending: Entry? = null
    /**
     * Bound to the main looper, so the posted runnable, and onReady with it, always runs on the
     * main thread whatever thread called enqueue.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var scheduled: Runnable? = null

    /**
     * Enqueues a campaign to be shown after [delayMs] milliseconds.
     *
     * If a pending entry already exists, it is only replaced when the incoming
     * campaign wins the contest (higher campaign ordering → custom event over
     * non-custom event at a tie). A losing arrival is discarded.
     *
     * @param onReady Callback invoked on the main thread after [delayMs] ms with the
     *                campaign, its activity and screen name.
     */
    fun enqueue(
        campaign: InAppCampaign,
        activity: Activity,
        screenName: String?,
        isCustomEvent: Boolean,
        delayMs: Long,
        onReady: (InAppCampaign, Activity, String?) -> Unit,
    ) {
        val current = pending
        // At an ordering tie the new arrival wins only as custom over non-custom. A non-custom
        // arrival against a custom entry keeps the existing one, and so do two custom entries.
        if (current != null && !wins(campaign, isCustomEvent, current.campaign, current.isCustomEvent)) {
            logger.info(
                "enqueue skipped — existing pending campaignId=${current.campaign.campaignId} outranks ${campaign.campaignId}",
            )
            return
        }
        // Removes the earlier runnable before posting a new one, so at most one timer is ever live
        // and a replaced campaign can never fire later.
        cancel()
        logger.info("enqueue campaignId=${campaign.campaignId} delayMs=$delayMs")
        pending = Entry(campaign, activity, screenName, isCustomEvent)
        val r = Runnable {
            // Reads the shared field rather than the captured entry. If the entry was cleared in
            // the meantime, the null guard makes the runnable a no-op.
            val entry = pending ?: return@Runnable
            pending = null
            scheduled = null
            // The activity may have been destroyed or begun finishing during the delay. In that
            // case the campaign is dropped, not shown.
            if (!entry.activity.isDestroyed && !entry.activity.isFinishing) {
                logger.info("pending campaignId=${entry.campaign.campaignId} delay elapsed — showing")
                onReady(entry.campaign, entry.activity, entry.screenName)
            } else {
                logger.info("pending campaignId=${entry.campaign.campaignId} dropped — activity gone")
            }
        }
        scheduled = r
        handler.postDelayed(r, delayMs)
    }

    /** Clears the pending campaign if its activity is the one passed in. */
    fun clearForActivity(activity: Activity) {
        // A null pending never equals the argument, so this is a no-op when nothing waits. An
        // entry held for a different activity is left running.
        if (pending?.activity == activity) cancel()
    }

    /** Unconditionally clears any pending campaign. */
    fun clearAll() {
        cancel()
    }

    // ── Private ───────────────────────────────────────────────────────────────

    private fun cancel() {
        scheduled?.let(handler::removeCallbacks)
        scheduled = null
        pending = null
    }

    /**
     * Returns true if [newCampaign] should replace [existingCampaign].
     *
     * The campaign ordering decides first. At a tie, a custom-event entry
     * (isCustomEvent = true) beats a non-custom-event entry (isCustomEvent = false).
     */
    private fun wins(
        newCampaign: InAppCampaign,
        newIsCustomEvent: Boolean,
        existingCampaign: InAppCampaign,
        existingIsCustomEvent: Boolean,
    ): Boolean {
        val cmp = newCampaign.compareTo(existingCampaign)
        return when {
            // With cmp = 1 the new campaign wins. With cmp = -1 it loses, whatever the
            // custom-event flags are.
            cmp != 0 -> cmp > 0
            else -> newIsCustomEvent && !existingIsCustomEvent
        }
    }
}
